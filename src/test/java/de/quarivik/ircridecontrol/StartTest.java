/*
 * Covers the first activity's lifecycle against the ECU fixture: a pager of three screens plus the
 * first connection, a reconnect after coming back from the home screen but not after backing out
 * of the impressum, no screen left reacting after the activity is destroyed, and a language chosen
 * in settings that survives a relaunch.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestCase
{
    @Test
    public void firstViewPagesThreeScreensAndConnects() throws Exception
    {
        startEcu();
        startApp();

        // The pager's adapter must hold exactly the start, calibration and settings fragments, in
        // that order.
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) app.findViewById(R.id.pager)).getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof StartFragment);
        assertTrue(adapter.getItem(1) instanceof CalibrationFragment);
        assertTrue(adapter.getItem(2) instanceof SettingsFragment);

        ImageButton wlan = (ImageButton) app.findViewById(R.id.imgbtn_wlan_state);
        waitUntil(() -> imageOf(wlan) == R.drawable.wifi_blue);
        assertEquals("Waiting for the iRC…", text(R.id.lbl_system_message));
        // the parameter table, Config and Measurements are filled
        assertEquals(1.4f, Config.longAssistValue[1].getFloatValue(), 0f);
        // Filling also leaves 200 acceleration entries; ViewsTest's graph counts 199 history lines
        // per series.
        assertEquals(200, Measurements.accMeasurements.size());
    }

    @Test
    public void returnFromHomeScreenReconnectsButBackFromImpressumDoesNot() throws Exception
    {
        startEcu();
        // This local controller hides the test case's app field, so each lifecycle step below is
        // driven by hand.
        ActivityController<FirstView> app = Robolectric.buildActivity(FirstView.class).setup();
        waitUntil(() -> ecu.connections == 1 && RCProtocolTCP.get().isConnected());

        app.pause().stop();
        app.restart().start().resume();
        // Stopping and then restarting the activity, as a return from the home screen does, must
        // open a second connection.
        waitUntil(() -> ecu.connections == 2 && RCProtocolTCP.get().isConnected());

        app.pause().stop();
        Robolectric.buildActivity(ImpressumActivity.class).setup().get().onBackPressed();
        app.restart().start().resume();
        // A connection that should not happen cannot be polled for, so a fixed 300 ms wait comes
        // before checking that the count is still 2.
        Thread.sleep(300);
        assertEquals(2, ecu.connections);
    }

    @Test
    public void backingOutLeavesNoScreenSubscribedAndTheNextStartStillReads() throws Exception
    {
        startEcu();
        // out once from the Start screen, once from the Calibration screen
        for (int page = 0; page < 2; page++)
        {
            ActivityController<FirstView> first = Robolectric.buildActivity(FirstView.class).setup();
            ((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(page);
            waitUntil(() -> RCProtocolTCP.get().isConnected());
            first.get().onBackPressed();
            first.pause().stop().destroy();
            // A mode report sent after each destroy reaches any screen that is still subscribed.
            ecu.send(":i:m:h.s.n:");
        }

        startApp();
        RadioButton comfort = (RadioButton) app.findViewById(R.id.btn_comfort_plus);
        ecu.send(":i:m:s.s.n:");
        // The fresh start must still react to a report: "s" has to check the comfort button.
        waitUntil(() -> comfort.isChecked());
    }

    @Test
    public void germanChosenInSettingsShowsAfterRelaunch()
    {
        openSettings();
        app.findViewById(R.id.imagebtn_german).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // Building FirstView from that intent must show the German calibrate label.
        FirstView relaunched = Robolectric.buildActivity(FirstView.class, relaunch).setup().get();
        assertEquals("Kalibrierung starten", ((Button) relaunched.findViewById(R.id.btn_calibrate)).getText().toString());
    }
}
