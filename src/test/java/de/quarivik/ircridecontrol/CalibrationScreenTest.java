/*
 * Drives the Calibration page end to end against a local ECU peer and Robolectric's accelerometer
 * shadow. ECU frames and fed sensor samples move the page's status text, button text and progress
 * bar, and the peer checks the commands the app writes back. Each test opens the page through
 * openCalibration. In the full run, the phone samples for one step are fed before the next ECU
 * frame is sent.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CalibrationScreenTest extends AppTestCase
{
    private Button button;

    /** Opens the Calibration page, with the phone's accelerometer in Robolectric's sensor shadow. */
    private void openCalibration()
    {
        // The sensor is added before the app starts, so it is in place from the first screen on.
        addAccelerometer();
        startApp();
        ((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(1);
        button = (Button) app.findViewById(R.id.btn_calibrate);
    }

    /** The phone lying flat, pushed by x and y (m/s^2) for some samples. */
    private void tilt(float x, float y, int samples)
    {
        // Gravity sits on z, so x and y carry only the push.
        feed(x, y, SensorManager.GRAVITY_EARTH, samples);
    }

    /** The ECU reports an acceleration while the phone moves the same way. */
    private void drive(String values, float expectedX, float x, float y) throws Exception
    {
        ecu.send(":i:v:" + values + ":");
        // The test waits for the frame to show in accelerationX, where the ECU's tenths are read
        // (30 becomes 3.0). This keeps the 150 phone samples from arriving before the ECU value
        // they are paired with.
        waitUntil(() -> Measurements.accelerationX.getFloatValue() == expectedX);
        tilt(x, y, 150);
    }

    private void startCalibration()
    {
        button.performClick();
        // Item 1 of the dialog starts the run, and the test then expects orientation 20 from
        // PhoneAccelerometer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    @Test
    public void calibrationRunsToCalibratedAndResets() throws Exception
    {
        startEcu();
        openCalibration();
        // Opening the page makes the app ask the ECU for its calibration state, and the reply 0
        // gives the not-calibrated text.
        ecu.waitForReceived(":i:c:?:");
        ecu.send(":i:c:0:");
        waitUntil(() -> text(R.id.lbl_calibration_status).equals("The system is not calibrated"));
        assertEquals("Start calibration", button.getText().toString());

        startCalibration();
        ecu.waitForReceived(":s:m:a:");
        assertEquals(20, PhoneAccelerometer.get().getOrientation());
        assertEquals("Cancel calibration", button.getText().toString());
        // After 1500 still samples the bar reads 75, and 501 more move the status on. The cancel
        // test's 1000 samples at 50 fit the same rate of one percent per 20 samples.
        tilt(0, 0, 1500);
        waitUntil(() -> text(R.id.lbl_connect_phone).equals("Get ready to drive."));
        assertEquals(75, ((ProgressBar) app.findViewById(R.id.prgbar_calib)).getProgress());
        tilt(0, 0, 501);
        waitUntil(() -> text(R.id.lbl_calibration_status).equals("Calibrating the iRC"));

        drive("30.30.0.0", 3.0f, -5, 0);
        drive("30.-30.0.0", -3.0f, 5, 0);
        drive("25.0.25.0", 0.0f, 0, 5);
        drive("35.0.-35.0", 0.0f, 0, -5);
        assertEquals(100, Calibration.get().getDecelCounter());
        // The four directions go out as twelve fields in hundredths: +1 and -1 on x for the turns,
        // then +1 and -1 on y for speeding up and slowing down.
        ecu.waitForReceived(":s:d:100.0.0.-100.0.0.0.100.0.0.-100.0");
        assertTrue(Calibration.get().isInProgress());

        ecu.send(":i:m:a.s.c:");
        ecu.waitForReceived(":i:d:?:");
        ecu.send(":i:d:100.0.0.-100.0.0.0.100.0.0.-100.0:");
        waitUntil(() -> Measurements.calValuesState.getIntValue() == 1);
        // Once the ECU's direction values are back, a single phone sample finishes the run and the
        // phone's sensor listener is removed.
        tilt(0, -5, 1);
        waitUntil(() -> text(R.id.lbl_calibration_status).equals("The system is calibrated")
                && button.getText().toString().equals("Reset"));
        assertFalse(Calibration.get().isInProgress());
        assertFalse(sensors.hasListener(PhoneAccelerometer.get()));
        assertEquals(-1.0f, MyApplication.getMySharedPreferences().getFloat("param_320", 0), 1e-6f);

        // When calibrated, the button resets: the app sends ":s:c:!:", and only the ECU's
        // not-calibrated mode frame turns the button back.
        button.performClick();
        ecu.waitForReceived(":s:c:!:");
        ecu.send(":i:m:a.s.n:");
        waitUntil(() -> button.getText().toString().equals("Start calibration"));
    }

    @Test
    public void cancelDuringARunStopsIt() throws Exception
    {
        startEcu();
        openCalibration();
        startCalibration();
        tilt(0, 0, 1000);
        // the screen refreshes as the ECU's acceleration values come in
        ecu.send(":i:v:1.1.0.0:");
        waitUntil(() -> ((ProgressBar) app.findViewById(R.id.prgbar_calib)).getProgress() == 50);

        // Cancelling mid-run sends the same ":s:c:!:" as the reset. It also stops the phone's
        // sensor listener and puts progress back to NOT_CALIBRATED.
        button.performClick();
        ecu.waitForReceived(":s:c:!:");
        assertFalse(sensors.hasListener(PhoneAccelerometer.get()));
        assertEquals(Calibration.CalState.NOT_CALIBRATED, Calibration.get().getProgress());
        waitUntil(() -> button.getText().toString().equals("Start calibration"));
    }

    @Test
    public void withoutConnectionStatusIsUnknownAndButtonHidden()
    {
        // No ECU peer is started, so the app's address points at the closed port from
        // pointAppAtThisMachine and no state ever arrives.
        openCalibration();
        waitUntil(() -> text(R.id.lbl_calibration_status).equals("Calibration status unknown"));
        assertEquals(View.INVISIBLE, button.getVisibility());
    }
}
