/*
 * Checks how the app's protocol reads frames from a connected ECU peer into Config, Measurements,
 * Calibration and the shared preferences. Frames have the form ":i:<kind>:<fields>:" with fields
 * split by dots. The app reads them on its own, so each test sends a frame and then waits on the
 * resulting values. The @Before connection means every test starts with the peer accepted and the
 * connection state at 40.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class EcuFramesTest extends AppTestCase
{
    @Before
    public void connect() throws Exception
    {
        connectEcu();
    }

    private static Calibration.CalState calState()
    {
        // The stored int is used as an ordinal of CalState.
        return Calibration.CalState.values()[Config.rideControlCalState.getIntValue()];
    }

    @Test
    public void modeFramesSetModeStateAndCalibration() throws Exception
    {
        // A mode frame has three tokens, and the third sets the calibration state: "c" to
        // CALIBRATED, "n" to NOT_CALIBRATED, and an unknown one leaves it. In the test, "s.h"
        // gives mode 10 and state 30, and "e7.e" gives -7 and -10.
        ecu.send(":i:m:s.h.c:");
        waitUntil(() -> Config.rideControlMode.getIntValue() == 10);
        assertEquals(30, Config.rideControlState.getIntValue());
        assertEquals(Calibration.CalState.CALIBRATED, calState());

        ecu.send(":i:m:e7.e.n:");
        waitUntil(() -> Config.rideControlMode.getIntValue() == -7);
        assertEquals(-10, Config.rideControlState.getIntValue());
        assertEquals(Calibration.CalState.NOT_CALIBRATED, calState());

        // an unknown calibration token leaves the calibration state
        ecu.send(":i:m:ex.a.x:");
        waitUntil(() -> Config.rideControlMode.getIntValue() == -11);
        assertEquals(20, Config.rideControlState.getIntValue());
        assertEquals(Calibration.CalState.NOT_CALIBRATED, calState());

        // An ":i:st:" frame sets the state alone, here to 30 and then to 10.
        ecu.send(":i:st:rch:");
        waitUntil(() -> Config.rideControlState.getIntValue() == 30);
        ecu.send(":i:st:rcs:");
        waitUntil(() -> Config.rideControlState.getIntValue() == 10);
    }

    @Test
    public void accelerationValuesGoToTheHistoryOfTheirDirection() throws Exception
    {
        // The fields are tenths: 25, 20 and 15 become a sum of 2.5, an x of 2.0 and a y of 1.5.
        // Before calibration the direction stays 0.
        ecu.send(":i:v:25.20.15.0:");
        waitUntil(() -> Measurements.accelerationSum.getFloatValue() == 2.5f);
        assertEquals(2.0f, Measurements.accelerationX.getFloatValue(), 1e-6f);
        assertEquals(1.5f, Measurements.accelerationY.getFloatValue(), 1e-6f);
        assertEquals(0, Measurements.accelDirection.getIntValue());
        // The history holds 200 values, with the newest at index 199.
        assertEquals(2.5f, Measurements.accMeasurements.get(199), 1e-6f);
        assertEquals(200, Measurements.accMeasurements.size());

        // calibrated: left (+x), right, speeding up (+y), slowing down; the first window within 0.8 wins
        ecu.send(":i:m:a.s.c:");
        waitUntil(() -> Config.isSystemCalibrated());
        ecu.send(":i:d:100.0.0.-100.0.0.0.100.0.0.-100.0:");
        waitUntil(() -> Measurements.calValuesState.getIntValue() == 1);
        String[][] frames = {{"30.30.0.0", "10"}, {"30.-30.0.0", "20"}, {"20.0.20.0", "30"},
                {"20.0.-20.0", "40"}, {"20.0.0.20", "0"}, {"0.0.0.0", "0"}};
        for (String[] frame : frames)
        {
            // Resetting to -1 first makes each wait see this frame's result. This matters for the
            // last two frames, which both expect 0.
            Measurements.accelDirection.setIntValue(-1);
            ecu.send(":i:v:" + frame[0] + ":");
            waitUntil(() -> Measurements.accelDirection.getIntValue() == Integer.parseInt(frame[1]));
        }
        ecu.send(":i:v:30.30.0.0:");
        // A left frame puts 3.0 into the newest lateral entry and 0 into the longitudinal one. A
        // speed-up frame does the reverse, with 2.0.
        waitUntil(() -> Measurements.accLatMeasurements.get(199) == 3.0f);
        assertEquals(0.0f, Measurements.accLongMeasurements.get(199), 0f);
        ecu.send(":i:v:20.0.20.0:");
        waitUntil(() -> Measurements.accLongMeasurements.get(199) == 2.0f);
        assertEquals(0.0f, Measurements.accLatMeasurements.get(199), 0f);
    }

    @Test
    public void framesAreTakenWholeHoweverTheReadsCutThemAndABadOneIsSkipped() throws Exception
    {
        // Two frames in one write are both applied: the mode from the first and the sum 3.1 from
        // the second.
        ecu.send(":i:m:h.s.n::i:v:31.-31.2.0:");
        waitUntil(() -> Measurements.accelerationSum.getFloatValue() == 3.1f);
        assertEquals(30, Config.rideControlMode.getIntValue());

        // one frame over two reads
        ecu.send(":i:v:42.-3");
        ecu.send("1.2.0:");
        // The frame cut after "-3" is joined before parsing, so x reads -3.1 rather than -0.3.
        waitUntil(() -> Measurements.accelerationSum.getFloatValue() == 4.2f);
        assertEquals(-3.1f, Measurements.accelerationX.getFloatValue(), 1e-6f);

        // a field that is no number drops its frame, not the reader
        ecu.send(":i:c:?:");
        ecu.send(":i:m:s.s.n:");
        // Mode 10 shows that the frame after the bad one was still read.
        waitUntil(() -> Config.rideControlMode.getIntValue() == 10);
    }

    @Test
    public void assistValuesGoIntoTheActiveProfile() throws Exception
    {
        Config.activeProfile.setIntValue(2);
        // The five fields go into the active profile, here 2. The first three are tenths (12 to
        // 1.2, 13 to 1.3, 20 to 2.0), while tolerance 40 and sensitivity 3 are taken as sent.
        ecu.send(":i:t:12.13.20.40.3:");
        waitUntil(() -> Config.sensitivity[2].getIntValue() == 3);
        assertEquals(1.2f, Config.longAssistValue[2].getFloatValue(), 1e-6f);
        assertEquals(1.3f, Config.latAssistValue[2].getFloatValue(), 1e-6f);
        assertEquals(2.0f, Config.assistTime[2].getFloatValue(), 1e-6f);
        assertEquals(40, Config.tolerance[2].getIntValue());
        // Profile 0 keeps its 2.3, so only the active profile changes.
        assertEquals(2.3f, Config.longAssistValue[0].getFloatValue(), 1e-6f);
    }

    @Test
    public void calibrationStateSetsProgressOnlyFromUnknownAndFetchesDirectionValues() throws Exception
    {
        // Coming from the unknown state, a calibrated frame sets progress to ECU_CALIBRATED and
        // makes the app ask for the direction values.
        ecu.send(":i:c:1:");
        waitUntil(() -> Config.isSystemCalibrated());
        assertEquals(Calibration.CalState.ECU_CALIBRATED, Calibration.get().getProgress());
        ecu.waitForReceived(":i:d:?:");

        // The direction fields are hundredths: 70 is stored as 0.7 and -100 as -1.0, and param_103
        // ends up holding the ordinal of CALIBRATED.
        ecu.send(":i:d:50.-50.70.-100.0.0.0.100.0.0.-100.0:");
        SharedPreferences prefs = MyApplication.getMySharedPreferences();
        waitUntil(() -> prefs.getInt("param_103", -1) == Calibration.CalState.CALIBRATED.ordinal());
        assertEquals(1, Measurements.calValuesState.getIntValue());
        assertEquals(0.7f, prefs.getFloat("param_312", 0), 1e-6f);
        assertEquals(-1.0f, prefs.getFloat("param_313", 0), 1e-6f);

        // Once progress has left the unknown state, a not-calibrated frame clears only Config's
        // flag and leaves progress at ECU_CALIBRATED.
        ecu.send(":i:c:0:");
        waitUntil(() -> !Config.isSystemCalibrated());
        assertEquals(Calibration.CalState.ECU_CALIBRATED, Calibration.get().getProgress());
    }

    @Test
    public void droppedConnectionShowsAsNotConnectedAndAFailedReconnectStaysSo() throws Exception
    {
        // A connection closed by the peer shows as -10, and isConnected turns false.
        ecu.dropConnection();
        waitUntil(() -> Config.rideControlConnState.getIntValue() == -10);
        assertFalse(RCProtocolTCP.get().isConnected());

        // With the server closed as well, the reconnect cannot succeed.
        ecu.close();
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The observer records the value at each notification. By the time disconnect returns,
        // exactly three are expected: 39, then -10 twice.
        Config.rideControlConnState.addObserver((o, arg) -> states.add(Config.rideControlConnState.getIntValue()));
        RCProtocolTCP.get().reconnect();
        RCProtocolTCP.get().disconnect();
        assertEquals(Arrays.asList(39, -10, -10), states);
    }
}
