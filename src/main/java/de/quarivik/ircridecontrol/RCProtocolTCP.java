/*
 * Keeps one TCP link to the ride-control ECU and converts between its colon-delimited text frames
 * and the app's shared Config, Measurements and Calibration values. connect starts a reader thread
 * whose run opens the socket, then reads character chunks and hands each one to processData.
 * processData splits out cmd/subcmd/data triples and dispatches "i" frames through handleIsValues
 * to one handler per subcommand. The sending methods build ":s:…" commands or ":i:…:?:" queries
 * and write them on the caller's thread through sendString, which does nothing unless the socket
 * is open. Link progress is published in Config.rideControlConnState, and disconnect closes the
 * socket before it joins the reader.
 */
package de.quarivik.ircridecontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Silences the lint warning about String.format without an explicit Locale, which the frame
 * builders below use.
 */
@SuppressLint("DefaultLocale")
public class RCProtocolTCP implements Runnable 
{
	/**
	 * The address and port are the defaults run uses when the preferences hold no "targetIPAddr"
	 * or "targetPort". isInValidWifi matches the SSID as a substring of the current network name.
	 */
	public static final String s_targetIPAddr = "192.168.10.1";
	public static final String s_targetSSID   = "Quarivik iRC";
	public static final int    s_targetPort   = 13;

	/**
	 * Volatile so that the reader thread sees the flag that disconnect sets on another thread.
	 */
	private volatile boolean m_finishThread;
	private Thread  m_thread;
	/**
	 * Written by the reader thread and read by isConnected, sendString and closeSocket on other
	 * threads, so it is volatile.
	 */
	private volatile Socket  m_socket;
	/**
	 * Holds the tail of the last chunk that did not yet form a complete frame. Only processData on
	 * the reader thread touches it, and run resets it each time it starts.
	 */
	private String  m_unfinished = "";

    private static RCProtocolTCP protocol = null; 
    
    /**
     * Returns the one shared instance and creates it on the first call. The private constructor
     * keeps other code from making more.
     */
    public static RCProtocolTCP get()
    {
        if (protocol == null)
        {
            protocol = new RCProtocolTCP();
        }
        return protocol;
    }
    
    private RCProtocolTCP() 
	{
	}

	/**
	 * Starts a reader thread only when no open socket exists. CONNECTING is published before the
	 * thread starts, so observers see it before run reports CONNECTED or ERROR.
	 */
	public void connect()
	{
	    if (!isConnected())
        {
            Config.rideControlConnState.setIntValue(Constants.CONNECTING);
	        m_finishThread = false;
	        m_thread = new Thread(this);
	        // Priority 6 is one step above Thread.NORM_PRIORITY (5).
	        m_thread.setPriority(6);
	        m_thread.start();
        }
	}
	
	public void disconnect()
	{
	    closeSocket();
	    if (m_thread != null)
	    {
            try 
            {
                // The flag is only checked between reads; closing the socket first makes a blocked
                // read throw so join can return. A socket that the thread opened after that close
                // is closed once the thread has ended.
                m_finishThread = true;
                m_thread.join();
                closeSocket();
            } 
            catch (InterruptedException e) 
            {
            }
	        // A Thread cannot be started twice, so clearing the reference lets the next connect
	        // create a fresh one.
	        m_thread = null;
	    }
	}
	
	/**
	 * The order matters: disconnect waits for the old reader to end, so the isConnected check in
	 * connect sees the closed socket and starts a new thread.
	 */
	public void reconnect()
	{
	    disconnect();
	    connect();
	}
	
	/**
	 * Close errors are ignored. m_socket stays non-null but closed, so isConnected returns false
	 * afterwards.
	 */
	private void closeSocket()
	{
        if (m_socket != null)
        { 
            try 
            {
                m_socket.close();
            } 
            catch (IOException e1)
            {
            }
        }
	}
	
	public boolean isConnected()
	{
	    // Socket.isConnected stays true after close, so the isClosed test is what marks a closed
	    // socket as disconnected.
	    return (m_socket != null) && m_socket.isConnected() && !m_socket.isClosed();
	}
	
    public boolean isInValidWifi()
    {
        WifiManager wifiManager = (WifiManager)MyApplication.getMyApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        // Uses contains rather than equals because Android usually returns the SSID wrapped in
        // double quotes.
        return wInfo.getSSID().contains(s_targetSSID);
    }
	
	@Override
	public void run() 
	{        
        // When a socket is already open, the connect step is skipped and the thread goes straight
        // to reading it.
        if (!isConnected())
	    {
    	    try 
    	    {
    	        // The address setting falls back to the ECU's own address in its WLAN.
    	        m_socket = new Socket(
    	                MyApplication.getMySharedPreferences().getString("targetIPAddr", s_targetIPAddr),
    	                MyApplication.getMySharedPreferences().getInt("targetPort", s_targetPort));
    	        m_socket.setReceiveBufferSize(32 * 1024);
    	        // Disables Nagle's algorithm, so the short command strings from sendString go out
    	        // at once instead of being held back for coalescing.
    	        m_socket.setTcpNoDelay(true);
    	    } 
    	    catch (UnknownHostException e) 
            { 
    	        Config.rideControlConnState.setIntValue(Constants.ERROR);
    	    } 
    	    catch (IOException e)          
    	    {
    	        Config.rideControlConnState.setIntValue(Constants.ERROR);
    	    }
	    
    	    // If the constructor threw, m_socket keeps its earlier, closed value or stays null.
    	    if (m_socket == null || m_socket.isClosed())
    	    {
                Config.rideControlConnState.setIntValue(Constants.ERROR);
                return;
    	    }
	    
    	    Config.rideControlConnState.setIntValue(Constants.CONNECTED);
	    }
	    
	    BufferedReader bufferedReader; 
	    try 
	    {
            // With no charset given, InputStreamReader decodes the bytes with the platform default
            // charset.
            bufferedReader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
             
	    } 
        catch (IOException e1) 
        {
            closeSocket();
            Config.rideControlConnState.setIntValue(Constants.ERROR);
            return;
        }

        // Each read may hold part of a frame or several frames; processData keeps what a read
        // leaves unfinished and puts it before the next read, so a split frame is parsed whole.
        m_unfinished = "";
        while (!m_finishThread)
        {
            char[] buffer = new char[1024];
            int    len;
            try 
            {
                // Blocks until at least one character, end of stream or an error arrives. The
                // socket close in disconnect turns a blocked read into the IOException below.
                len = bufferedReader.read(buffer, 0, 1024);
            } 
            catch (IOException e) 
            {
                closeSocket();
                Config.rideControlConnState.setIntValue(Constants.ERROR);
                break;
            }
            if (len < 0)
            {
                // end of stream: the peer closed the connection
                closeSocket();
                Config.rideControlConnState.setIntValue(Constants.ERROR);
                break;
            }
            if (len > 0)
            {
                String output = new String(buffer, 0, len);
                //prevents outputs that are null:
                if (output != null)
                {
                    processData(output);
                }
            }
        }
	}
	
    /**
     * Maps one status token to a Constants value. Any token not listed, including "e", "" and "x",
     * yields ERROR. For example, "e3" gives ERROR3 and "h" gives HARD.
     */
    private int  getStatusFromData(String data)
    {
        int status = Constants.ERROR;
        
        if (data.equals("a"))
        {
            status = Constants.AUTO; // actually only a mode
        }
        else if (data.equals("s"))
        {
            status = Constants.SOFT;
        }
        else if (data.equals("h"))
        {
            status = Constants.HARD;
        }
        else if (data.equals("e"))
        {
            // plain error without code keeps the default status
        }
        else if (data.equals("e1"))
        {
            status = Constants.ERROR1;
        }
        else if (data.equals("e2"))
        {
            status = Constants.ERROR2;
        }
        else if (data.equals("e3"))
        {
            status = Constants.ERROR3;
        }
        else if (data.equals("e4"))
        {
            status = Constants.ERROR4;
        }
        else if (data.equals("e5"))
        {
            status = Constants.ERROR5;
        }
        else if (data.equals("e6"))
        {
            status = Constants.ERROR6;
        }
        else if (data.equals("e7"))
        {
            status = Constants.ERROR7;
        }
        else if (data.equals("ex"))
        {
            // there is no mode /state .... process UNKNOWN
            status = Constants.ERRORX;
        }
        
        return status;
    }
    
    /**
     * Handles "m" data such as "a.s.c", which sets the mode to AUTO, the state to SOFT and the
     * calibration state to CALIBRATED. split drops trailing empty fields, so "a.s." gives only two
     * fields and the frame is ignored. Fields after the third are ignored. A calibration letter
     * other than "c" or "n" leaves the calibration state as it was.
     */
    private void handleMode(String data)
    {
        String[] dataStrings = data.split("\\.");
        if (dataStrings.length >= 3)
        {
            String mode  = dataStrings[0];
            String state = dataStrings[1];
            String calibrationState = dataStrings[2];
            Config.rideControlMode.setIntValue(getStatusFromData(mode));
            Config.rideControlState.setIntValue(getStatusFromData(state));
            if (calibrationState.equals("c")) {
                Config.setRideControlCalState(Calibration.CalState.CALIBRATED);
            } else if (calibrationState.equals("n")) {
                Config.setRideControlCalState(Calibration.CalState.NOT_CALIBRATED);
            };
        }
    }

    /**
     * Handles "st" data: "rcs" sets SOFT and "rch" sets HARD. Any other text is ignored.
     */
    private void handleRCMode(String data)
    {
        if (data.equals("rcs")) {
            Config.rideControlState.setIntValue(Constants.SOFT);
        } else if (data.equals("rch")) {
            Config.rideControlState.setIntValue(Constants.HARD);
        }
    }
    
    /**
     * Handles "v" data of four numbers in tenths. The first is stored as accelerationSum and also
     * serves as the divisor that normalises the other three. Frames with fewer than four fields
     * are ignored.
     */
    private void handleAccValues(String data)
    {
        String[] dataStrings = data.split("\\.");
        if (dataStrings.length >= 4)
        {
            // Values arrive in tenths, so "123" becomes 12.3. A non-numeric field throws
            // NumberFormatException, which processData catches, so only this frame is dropped.
            float fAccValueSum = Float.valueOf(dataStrings[0].trim()) / 10.0f;
            float fAccValueX = Float.valueOf(dataStrings[1].trim()) / 10.0f;
            float fAccValueY = Float.valueOf(dataStrings[2].trim()) / 10.0f;
            float fAccValueZ = Float.valueOf(dataStrings[3].trim()) / 10.0f;
            Measurements.accelerationSum.setFloatValue(fAccValueSum);
            Measurements.accelerationX.setFloatValue(fAccValueX);
            Measurements.accelerationY.setFloatValue(fAccValueY);
            Measurements.accelerationZ.setFloatValue(fAccValueZ);

            float fAccValueNormX = 0.0f;
            float fAccValueNormY = 0.0f;
            float fAccValueNormZ = 0.0f;
            if (fAccValueSum > 0.0f)
            {
                fAccValueNormX = fAccValueX / fAccValueSum;
                fAccValueNormY = fAccValueY / fAccValueSum;
                fAccValueNormZ = fAccValueZ / fAccValueSum;
            }
            // Compares the normalised vector with the four calibrated vectors, each axis within
            // plus or minus ACC_DIRECTION_TOLERANCE. The first match in the order left, right,
            // speed-up, speed-down wins, so overlapping windows resolve to the earlier direction.
            // No match, or an uncalibrated system, gives 0.
            if (Config.isSystemCalibrated())
            {
                if ((fAccValueNormX >= Measurements.leftTurnX.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormX <= Measurements.leftTurnX.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                 && (fAccValueNormY >= Measurements.leftTurnY.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormY <= Measurements.leftTurnY.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                 && (fAccValueNormZ >= Measurements.leftTurnZ.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormZ <= Measurements.leftTurnZ.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE))
                {
                    Measurements.accelDirection.setIntValue(Constants.LEFT);
                }
                else if ((fAccValueNormX >= Measurements.rightTurnX.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormX <= Measurements.rightTurnX.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                      && (fAccValueNormY >= Measurements.rightTurnY.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormY <= Measurements.rightTurnY.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                      && (fAccValueNormZ >= Measurements.rightTurnZ.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormZ <= Measurements.rightTurnZ.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE))
                {
                    Measurements.accelDirection.setIntValue(Constants.RIGHT);
                }
                else if ((fAccValueNormX >= Measurements.accelX.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormX <= Measurements.accelX.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                      && (fAccValueNormY >= Measurements.accelY.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormY <= Measurements.accelY.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                      && (fAccValueNormZ >= Measurements.accelZ.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormZ <= Measurements.accelZ.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE))
                {
                    Measurements.accelDirection.setIntValue(Constants.SPEEDUP);
                }
                else if ((fAccValueNormX >= Measurements.decelX.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormX <= Measurements.decelX.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                      && (fAccValueNormY >= Measurements.decelY.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormY <= Measurements.decelY.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE)
                      && (fAccValueNormZ >= Measurements.decelZ.getFloatValue() - Constants.ACC_DIRECTION_TOLERANCE && fAccValueNormZ <= Measurements.decelZ.getFloatValue() + Constants.ACC_DIRECTION_TOLERANCE))
                {
                    Measurements.accelDirection.setIntValue(Constants.SPEEDDOWN);
                }
                else
                {
                    Measurements.accelDirection.setIntValue(0);
                }
            }
            else
            {
                Measurements.accelDirection.setIntValue(0);
            }
            // Runs for every frame with at least four fields, whether or not a direction was
            // found.
            Measurements.RecordMeasurements();
        }
    }
    
    /**
     * Handles "t" data: three values in tenths (for example "25" becomes 2.5) and then two plain
     * integers, the reverse of the scaling in storeValuesInECU. All five fields are parsed before
     * any setter runs, so a bad field leaves the profile unchanged.
     */
    private void handleAssistValues(String data)
    {
        String[] dataStrings = data.split("\\.");
        if (dataStrings.length >= 5)
        {
            float fAssistLong = Float.valueOf(dataStrings[0].trim()) / 10.0f;
            float fAssistLat = Float.valueOf(dataStrings[1].trim()) / 10.0f;
            float fAssistTime = Float.valueOf(dataStrings[2].trim()) / 10.0f;
            int iTolerance = Integer.valueOf(dataStrings[3].trim());
            int iSensitivity = Integer.valueOf(dataStrings[4].trim());

            // The profile index is read once, so all five values land in the same profile.
            int activeProfile = Config.getActiveProfile();
            Config.longAssistValue[activeProfile].setFloatValue(fAssistLong);
            Config.latAssistValue[activeProfile].setFloatValue(fAssistLat);
            Config.assistTime[activeProfile].setFloatValue(fAssistTime);
            Config.tolerance[activeProfile].setIntValue(iTolerance);
            Config.sensitivity[activeProfile].setIntValue(iSensitivity);
        }
    }

    /**
     * Treats "1" as calibrated and any other integer as not calibrated. Non-numeric text throws
     * NumberFormatException, which processData catches. The Calibration progress is set only while
     * it is still UNKNOWN, so a progress value already set is not overwritten.
     */
    private void handleCalibrationState(String data) {
        Config.setRideControlCalState(Integer.valueOf(data.trim())
                == 1 ?
                Calibration.CalState.CALIBRATED :
                Calibration.CalState.NOT_CALIBRATED);
        if (Calibration.get().getProgress() == Calibration.CalState.UNKNOWN) {
            Calibration.get().setProgress(
                    Integer.valueOf(data.trim())
                            == 1 ?
                            Calibration.CalState.ECU_CALIBRATED :
                            Calibration.CalState.NOT_CALIBRATED);
        }
    }

    /**
     * Handles "d" data of twelve values in hundredths (for example "-45" becomes -0.45). The order
     * is left, right, accel and decel vectors, each given as X, Y, Z, matching
     * sendDirectionValues. Setting calValuesState to 1 stops getCalibrationValues from asking
     * again. A non-numeric field stops the update at that field, leaving calValuesState unchanged.
     */
    private void handleAccDirection(String data)
    {
        String[] dataStrings = data.split("\\.");
        if (dataStrings.length >= 12)
        {
            Measurements.leftTurnX.setFloatValue(Float.valueOf(dataStrings[0].trim()) / 100.0f);
            Measurements.leftTurnY.setFloatValue(Float.valueOf(dataStrings[1].trim()) / 100.0f);
            Measurements.leftTurnZ.setFloatValue(Float.valueOf(dataStrings[2].trim()) / 100.0f);
            Measurements.rightTurnX.setFloatValue(Float.valueOf(dataStrings[3].trim()) / 100.0f);
            Measurements.rightTurnY.setFloatValue(Float.valueOf(dataStrings[4].trim()) / 100.0f);
            Measurements.rightTurnZ.setFloatValue(Float.valueOf(dataStrings[5].trim()) / 100.0f);
            Measurements.accelX.setFloatValue(Float.valueOf(dataStrings[6].trim()) / 100.0f);
            Measurements.accelY.setFloatValue(Float.valueOf(dataStrings[7].trim()) / 100.0f);
            Measurements.accelZ.setFloatValue(Float.valueOf(dataStrings[8].trim()) / 100.0f);
            Measurements.decelX.setFloatValue(Float.valueOf(dataStrings[9].trim()) / 100.0f);
            Measurements.decelY.setFloatValue(Float.valueOf(dataStrings[10].trim()) / 100.0f);
            Measurements.decelZ.setFloatValue(Float.valueOf(dataStrings[11].trim()) / 100.0f);
            Measurements.calValuesState.setIntValue(1);
            Measurements.SaveCalibrationValues();
        }
    }

    /**
     * Picks the handler by subcommand. Unknown subcommands are ignored.
     */
    private void handleIsValues(String subcmd, String data)
    {
        if (subcmd.equals("m"))
        {
            handleMode(data);
        }
        else if (subcmd.equals("st"))
        {
            handleRCMode(data);
        }
        else if (subcmd.equals("v"))
        {
            handleAccValues(data);
        }
        else if (subcmd.equals("t"))
        {
            handleAssistValues(data);
        }
        else if (subcmd.equals("c"))
        {
            handleCalibrationState(data);
        }
        else if (subcmd.equals("d"))
        {
            handleAccDirection(data);
        }
    }
    
    private void processData(String message)
    {
        if (DebugActivity.debugTcpMessages()) {
            // Logs the raw chunk before it is joined to the leftover from the previous read.
            DebugActivity.addLine("RX: " + message);
        }
        // After a complete read m_unfinished is just ":", so the next message starts with "::",
        // which the ":+" split treats as one separator.
        message = m_unfinished + message;
        // A message looks like ":i:m:a.s.c:"; splitting on runs of ':' yields an empty first
        // element because of the leading colon, which is dropped next, no empty piece between
        // two frames read together (":i:m:a.s.c::i:v:1.2.3.0:"), and as last element the text
        // after the last ':', which is empty when the message ends with ':'.
        String[] messageStrings = message.split(":+", -1);
        // kill the first element just in case
        messageStrings = Arrays.copyOfRange(messageStrings, 1, messageStrings.length);
        // Commands come in triples cmd, subcmd, data, each data followed by ':'. For ":i:m:a.s.c:"
        // the array after the copy is ["i","m","a.s.c",""], so one command runs.
        int nCmdIdx = 0;
        // A triple is handled only when at least one element follows its data, meaning a ':' has
        // already closed it. For example, ":i:m:a.s" gives ["i","m","a.s"]: 2 < 2 fails, so the
        // text is kept, and a following ".c:" completes ":i:m:a.s.c:". Frames whose cmd is not "i"
        // still use up three fields.
        for(; nCmdIdx + 2 < messageStrings.length - 1; nCmdIdx += 3)
        {
            String cmd    = messageStrings[nCmdIdx];
            String subcmd = messageStrings[nCmdIdx + 1];
            String data   = messageStrings[nCmdIdx + 2];
            if (cmd.equals("i"))
            {
                // A field that is no number drops this frame, not the reader thread.
                try {
                    handleIsValues(subcmd, data);
                } catch (NumberFormatException e) {
                }
            }
        }
        // An unfinished frame is kept, with its colons, for the next read.
        m_unfinished = ":" + TextUtils.join(":", Arrays.copyOfRange(messageStrings, nCmdIdx, messageStrings.length));
    }
    
    /**
     * Nothing is sent unless the socket is open. Write failures are ignored and do not change the
     * connection state. getBytes with a charset name replaces characters outside ASCII with '?'.
     */
    public void sendString (String s)
    {
        if (isConnected())
        {
            if (DebugActivity.debugTcpMessages()) {
                DebugActivity.addLine("TX: " + s);
            }
            byte[] bytes;
            try {
                bytes = s.getBytes("US-ASCII");
                try {
                    m_socket.getOutputStream().write(bytes);
                } catch (IOException e) {
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * Example: light settings 0, 3 and 1 send ":s:cf:1.0.3.1.".
     */
    public void configRCA()
    {
        // Request ECU to configure its indicators per current config
        sendString(String.format(":s:cf:1.%d.%d.%d.",
                Config.lightButton[0].getIntValue(),
                Config.lightButton[1].getIntValue(),
                Config.lightButton[2].getIntValue()));
    }
    
    /**
     * Any phoneMode other than SOFT, AUTO or HARD sends nothing.
     */
    public void switchMode ()
    {
        // Order the ECU to change its mode
        switch (Config.phoneMode.getIntValue())
        {
        case Constants.SOFT:
            sendString(":s:m:s:");
            break;
        case Constants.AUTO:
            sendString(":s:m:a:");
            break;
        case Constants.HARD:
            sendString(":s:m:h:");
            break;
        default:
            break;
        }
    }

    /**
     * The tenths values are multiplied by 10 and truncated toward zero, so 2.57 becomes 25. This
     * is the reverse of the division in handleAssistValues.
     */
    public void storeValuesInECU ()
    {
        int activeProfile = Config.getActiveProfile();
        int longAssistValue = (int)(Config.longAssistValue[activeProfile].getFloatValue() * 10.0f);
        int latAssistValue  = (int)(Config.latAssistValue[activeProfile].getFloatValue()  * 10.0f);
        int assistTime      = (int)(Config.assistTime[activeProfile].getFloatValue()      * 10.0f);
        int tolerance       = Config.tolerance[activeProfile].getIntValue();
        int sensitivity     = Config.sensitivity[activeProfile].getIntValue();
        sendString(String.format(":s:t:%d.%d.%d.%d.%d.",
                longAssistValue, latAssistValue, assistTime, tolerance, sensitivity));
    }

    /**
     * The reply comes back on the reader thread as a "t" frame, which handleAssistValues stores.
     */
    public void requestAssistValuesFromECU ()
    {
        sendString(":i:t:?:");
    }
    
    public void resetAccSensor()
    {
        sendString(":s:se:r:");
    }

    /**
     * The reply arrives as a "c" frame, which handleCalibrationState handles.
     */
    public void requestCalibrationStatus()
    {
        sendString(":i:c:?:");
    }

    /**
     * Asks only when the system is calibrated and no direction vectors have been received yet. The
     * "d" reply sets calValuesState to 1, so later calls send nothing.
     */
    public void getCalibrationValues()
    {
        if ((Config.isSystemCalibrated() && (Measurements.calValuesState.getIntValue() == 0 )))
        {
            sendString(":i:d:?:");
        }
    }
    
    public void cancelAccCalibration()
    {
        sendString(":s:c:!:");
    }

    /**
     * Each component is sent in hundredths, truncated toward zero, so 0.456 becomes 45. This
     * matches the scaling that handleAccDirection reverses.
     */
    public void sendDirectionValues ()
    {
        int leftTurnX = (int)(Measurements.leftTurnX.getFloatValue() * 100.0f);
        int leftTurnY = (int)(Measurements.leftTurnY.getFloatValue() * 100.0f);
        int leftTurnZ = (int)(Measurements.leftTurnZ.getFloatValue() * 100.0f);
        int rightTurnX = (int)(Measurements.rightTurnX.getFloatValue() * 100.0f);
        int rightTurnY = (int)(Measurements.rightTurnY.getFloatValue() * 100.0f);
        int rightTurnZ = (int)(Measurements.rightTurnZ.getFloatValue() * 100.0f);
        int accelX = (int)(Measurements.accelX.getFloatValue() * 100.0f);
        int accelY = (int)(Measurements.accelY.getFloatValue() * 100.0f);
        int accelZ = (int)(Measurements.accelZ.getFloatValue() * 100.0f);
        int decelX = (int)(Measurements.decelX.getFloatValue() * 100.0f);
        int decelY = (int)(Measurements.decelY.getFloatValue() * 100.0f);
        int decelZ = (int)(Measurements.decelZ.getFloatValue() * 100.0f);
        sendString(
                String.format(":s:d:%d.%d.%d.%d.%d.%d.%d.%d.%d.%d.%d.%d",
                             leftTurnX, leftTurnY, leftTurnZ,
                             rightTurnX, rightTurnY, rightTurnZ,
                             accelX, accelY, accelZ,
                             decelX, decelY, decelZ));
    }


}
