package de.quarivik.ircridecontrol;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A local TCP peer in the ECU's place: records what the app sends and sends frames to it. */
class EcuPeer
{
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    final StringBuffer received = new StringBuffer();
    volatile Socket socket;
    volatile int connections;

    EcuPeer() throws IOException
    {
        Thread thread = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket s = server.accept();
                    socket = s;
                    connections++;
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    try
                    {
                        for (int len; (len = in.read(buffer)) > 0; )
                        {
                            received.append(new String(buffer, 0, len, StandardCharsets.US_ASCII));
                        }
                    }
                    catch (IOException e)
                    {
                        // dropped by the test or the app
                    }
                }
            }
            catch (IOException e)
            {
                // server closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    int port()
    {
        return server.getLocalPort();
    }

    /** Sends one frame and waits a little, so the app reads it on its own. */
    void send(String frame) throws Exception
    {
        AppTestCase.waitUntil(() -> socket != null);
        socket.getOutputStream().write(frame.getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(50);
    }

    void waitForReceived(String text)
    {
        AppTestCase.waitUntil(() -> received.indexOf(text) >= 0);
    }

    void dropConnection() throws IOException
    {
        AppTestCase.waitUntil(() -> socket != null);
        socket.close();
    }

    void close() throws IOException
    {
        server.close();
        if (socket != null)
        {
            socket.close();
        }
    }
}
