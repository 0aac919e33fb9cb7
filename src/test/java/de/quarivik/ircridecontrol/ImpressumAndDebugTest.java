/*
 * Covers the Impressum screen's three-finger gesture that reveals the Debug button, and the Up and
 * back paths that keep FirstView from reconnecting. It also covers the Debug screen's calibration
 * tests, real calibration, parameter listing and TCP dump. Touch events go straight to
 * onTouchEvent, and Debug results are read back from the output text line by line.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ImpressumAndDebugTest extends AppTestCase
{
    private ImpressumActivity impressum;
    private DebugActivity debug;

    /** Three fingers at the same height. */
    private void touch(int action, float y)
    {
        // Pointer ids 0 to 2 sit at x 50, 100 and 150, all at height y, and the event carries all
        // three.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + 50 * i;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        impressum.onTouchEvent(MotionEvent.obtain(now, now, action, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void swipe(float from, float to)
    {
        // Pointer index 2 in the action's upper bits marks the third finger going down at from,
        // before the three fingers move to to.
        touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        touch(MotionEvent.ACTION_MOVE, to);
    }

    @Test
    public void swipeDownThenUpRevealsTheDebugButton()
    {
        impressum = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        View button = impressum.findViewById(R.id.btn_activate_debug_view);
        int height = impressum.getResources().getDisplayMetrics().heightPixels;

        // The fingers go up from 90 % to 10 % of the screen height, then a fresh third-finger down
        // at 10 % moves to 60 %. After a move back to 10 %, the button is still hidden.
        swipe(0.9f * height, 0.1f * height);
        swipe(0.1f * height, 0.6f * height);
        touch(MotionEvent.ACTION_MOVE, 0.1f * height);
        assertEquals(View.INVISIBLE, button.getVisibility());

        // A further move down to 80 % and back up to 10 % shows and enables the button.
        touch(MotionEvent.ACTION_MOVE, 0.8f * height);
        touch(MotionEvent.ACTION_MOVE, 0.1f * height);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(DebugActivity.class.getName(),
                shadowOf(impressum).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upReturnsWithoutReconnect()
    {
        impressum = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        // FirstView.onRestart reconnects only while fromHomeScreen is set, so both Up on Impressum
        // and back on Debug must clear it.
        FirstView.fromHomeScreen = true;
        shadowOf(impressum).clickMenuItem(android.R.id.home);
        assertFalse(FirstView.fromHomeScreen);
        assertTrue(impressum.isFinishing());

        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        FirstView.fromHomeScreen = true;
        debug.onBackPressed();
        assertFalse(FirstView.fromHomeScreen);
    }

    private String output()
    {
        return ((TextView) debug.findViewById(R.id.tv_debug_output)).getText().toString();
    }

    private void clickAndConfirm(int id)
    {
        // Each test asks for confirmation first. The positive button runs it, and the wait ends
        // once the output ends with "Test finished!\n".
        debug.findViewById(id).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> output().endsWith("Test finished!\n"));
    }

    private float printed(String name)
    {
        // Reads the number after the first occurrence of name, up to the next newline, trimmed.
        String out = output();
        int at = out.indexOf(name) + name.length();
        return Float.parseFloat(out.substring(at, out.indexOf('\n', at)).trim());
    }

    @Test
    public void calibrationTestsPrintOffsetsAndDirections()
    {
        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        clickAndConfirm(R.id.btn_test_phone_calib);
        // The offsets are expected near the constant parts of CalTestData's phone rows (0.02,
        // -0.01 and -1.0), with z given the widest margin.
        assertEquals(0.02f, printed("OffsetX:"), 0.01f);
        assertEquals(-0.01f, printed("OffsetY:"), 0.01f);
        assertEquals(-1.0f, printed("OffsetZ:"), 0.03f);

        clickAndConfirm(R.id.btn_test_ecu_calib);
        // Each ECU direction is expected as plus or minus 1, although CalTestData feeds 3.0, -3.0,
        // 2.5 and -3.5 m/s^2. The slowing-down x stays near 0.
        assertEquals(1.0f, printed("leftTurnX:"), 0.01f);
        assertEquals(-1.0f, printed("rightTurnX:"), 0.01f);
        assertEquals(1.0f, printed("accelY:"), 0.01f);
        assertEquals(-1.0f, printed("decelY:"), 0.01f);
        assertEquals(0.0f, printed("decelX:"), 0.1f);
    }

    @Test
    public void realCalibrationLogsThePhonesDirections()
    {
        addAccelerometer();
        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        Button button = (Button) debug.findViewById(R.id.btn_real_calibration);
        button.performClick();
        // Item 0 picks the real calibration.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Stop real calibration", button.getText().toString());

        // upright: x and z tell the direction
        float[][] moves = {{0, 0, 2001}, {0, -5, 60}, {-5, 0, 60}, {0, 5, 60}, {5, 0, 60}, {-4, -4, 60}};
        for (float[] move : moves)
        {
            // An upright phone has gravity on y, so each move's pair is x and z. The moves are
            // 2001 still samples, then 60 each of z -5, x -5, z +5, x +5 and both at -4.
            feed(move[0], SensorManager.GRAVITY_EARTH, move[1], (int) move[2]);
        }
        button.performClick();
        waitUntil(() -> output().endsWith("Phone calibration stopped!\n"));
        // The pattern keeps one line from each run of equal lines, so a direction logged many
        // times in a row counts once.
        String log = output().replaceAll("(\\w+\n)\\1+", "$1");
        // The expected order maps z -5 to Speeddown, x -5 to Left, z +5 to Speedup and x +5 to
        // Right.
        assertTrue(log, log.contains("Phone calibration done! Move the phone!\nSpeeddown\nLeft\nSpeedup\nRight\n"));
        assertFalse(sensors.hasListener(PhoneAccelerometer.get()));
    }

    @Test
    public void debugModePrintsCountersParametersAndTcp() throws Exception
    {
        connectEcu();
        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();

        ((CheckBox) debug.findViewById(R.id.cb_debug_mode)).performClick();
        assertTrue(DebugActivity.isDebugModeActive());
        // With debug mode on, the status view's first drawn text begins with the left-turn
        // percentage, here 0.
        assertTrue(draw(new CalibrationStatusView(debug, null)).getDrawnTextEvent(0).text.startsWith("left: 0 %"));

        debug.findViewById(R.id.btn_show_params).performClick();
        // Parameter 200 prints with its name, its value to two places and its unit.
        waitUntil(() -> output().contains("200  Longitudinal assist value 2.30 m/s^2\n"));

        Button dump = (Button) debug.findViewById(R.id.btn_dump_tcp);
        dump.performClick();
        assertEquals("Stop TCP dump", dump.getText().toString());
        // While dumping, the written ":s:se:r:" and the frame read back are logged as TX and RX
        // lines, in that order.
        RCProtocolTCP.get().resetAccSensor();
        ecu.send(":i:st:rch:");
        waitUntil(() -> output().contains("TX: :s:se:r:\nRX: :i:st:rch:\n"));
        dump.performClick();
        // After the dump stops, a request still reaches the peer but prints no TX line. Waiting
        // for the peer first keeps the check from passing before the request is written.
        RCProtocolTCP.get().requestCalibrationStatus();
        ecu.waitForReceived(":i:c:?:");
        assertFalse(output().contains("TX: :i:c:?:"));
    }
}
