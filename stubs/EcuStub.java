/*
 * Stand-in for the ride-control ECU, which is not here: a small TCP server on this machine that
 * speaks the app's protocol from its own state. Run: java stubs/EcuStub.java PORT
 * Each line typed on standard input goes to the app as it is, e.g. :i:v:25.20.10.5: or :i:m:e3.s.n:
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EcuStub
{
    private static volatile OutputStream app;
    private static String mode = "a";
    private static String state = "s";
    private static boolean calibrated = false;
    private static String assistValues = "14.16.10.50.4";
    private static String directionValues = "0.0.0.0.0.0.0.0.0.0.0.0";

    public static void main(String[] args) throws IOException
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("ECU stand-in listening on port " + server.getLocalPort());
        Thread console = new Thread(EcuStub::forwardConsole);
        console.setDaemon(true);
        console.start();
        while (true)
        {
            try (Socket socket = server.accept())
            {
                System.out.println("app connected");
                app = socket.getOutputStream();
                reportMode();
                serve(socket);
            }
            catch (IOException e)
            {
                System.out.println("connection ended: " + e.getMessage());
            }
            app = null;
            System.out.println("app disconnected");
        }
    }

    private static void forwardConsole()
    {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        try
        {
            for (String line; (line = console.readLine()) != null; )
            {
                send(line.trim());
            }
        }
        catch (IOException e)
        {
            System.out.println("console closed");
        }
    }

    /**
     * The text is cut at ':' into cmd, subcmd, data triples; empty pieces between frames are
     * skipped. What a read leaves unfinished is joined with the next read. The app ends some data
     * (:s:d:) with no ':', so text still open when no byte comes within a short pause is whole.
     */
    private static void serve(Socket socket) throws IOException
    {
        socket.setSoTimeout(300);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[1024];
        List<String> tokens = new ArrayList<>();
        String open = "";
        while (true)
        {
            String text;
            try
            {
                int len = in.read(buffer);
                if (len < 0)
                {
                    return;
                }
                text = open + new String(buffer, 0, len, StandardCharsets.US_ASCII);
            }
            catch (SocketTimeoutException e)
            {
                text = open + ":";
            }
            String[] pieces = text.split(":", -1);
            open = pieces[pieces.length - 1];
            for (int i = 0; i < pieces.length - 1; i++)
            {
                if (!pieces[i].trim().isEmpty())
                {
                    tokens.add(pieces[i].trim());
                }
            }
            while (tokens.size() >= 3)
            {
                handle(tokens.remove(0), tokens.remove(0), tokens.remove(0));
            }
        }
    }

    private static synchronized void handle(String cmd, String subcmd, String data)
    {
        System.out.println("app: :" + cmd + ":" + subcmd + ":" + data);
        String key = cmd + ":" + subcmd;
        if (data.endsWith("."))
        {
            data = data.substring(0, data.length() - 1);
        }
        switch (key)
        {
        case "s:m":
            mode = data;
            reportMode();
            break;
        case "s:t":
            assistValues = data;
            break;
        case "i:t":
            send(":i:t:" + assistValues + ":");
            break;
        case "i:c":
            send(calibrated ? ":i:c:1:" : ":i:c:0:");
            break;
        case "s:d":
            directionValues = data;
            calibrated = true;
            reportMode();
            break;
        case "i:d":
            send(":i:d:" + directionValues + ":");
            break;
        case "s:c":
            calibrated = false;
            reportMode();
            break;
        case "s:cf":
        case "s:se":
            break;
        default:
            System.out.println("unknown command ignored");
        }
    }

    private static void reportMode()
    {
        send(":i:m:" + mode + "." + state + "." + (calibrated ? "c" : "n") + ":");
    }

    private static synchronized void send(String frame)
    {
        OutputStream out = app;
        if (out == null || frame.isEmpty())
        {
            return;
        }
        try
        {
            out.write(frame.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            System.out.println("ecu: " + frame);
        }
        catch (IOException e)
        {
            System.out.println("send failed: " + e.getMessage());
        }
    }
}
