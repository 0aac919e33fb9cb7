/*
 * Drives the start screen against the ECU fixture. It checks how the connection state picks the
 * wifi image and the system message, how the mode radio buttons send only while connected and
 * follow the ECU's ":i:m:" reports, and how a profile tap sends that profile's assist values and
 * stores the choice. Screen updates are awaited by polling with waitUntil rather than asserted at
 * once.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import org.junit.Test;

public class StartScreenTest extends AppTestCase
{
    @Test
    public void wlanButtonReconnectsAndShowsTheConnection() throws Exception
    {
        startEcu();
        startApp();
        ImageButton wlan = (ImageButton) app.findViewById(R.id.imgbtn_wlan_state);
        waitUntil(() -> imageOf(wlan) == R.drawable.wifi_blue);

        // Once the fixture drops the link, the image must turn red and the label must read "Not
        // connected".
        ecu.dropConnection();
        waitUntil(() -> imageOf(wlan) == R.drawable.wifi_red && text(R.id.lbl_system_message).equals("Not connected"));

        wlan.performClick();
        // Counting two accepted connections proves the tap opened a new link, rather than the
        // image merely turning blue again.
        waitUntil(() -> ecu.connections == 2 && imageOf(wlan) == R.drawable.wifi_blue);
    }

    @Test
    public void connectionStatesPickImageAndMessage() throws Exception
    {
        startEcu();
        startApp();
        ImageButton wlan = (ImageButton) app.findViewById(R.id.imgbtn_wlan_state);
        // Setting the state directly, without the ECU, shows the mapping on its own: 41 gives the
        // yellow image and -11 the red one.
        Config.rideControlConnState.setIntValue(41);
        waitUntil(() -> imageOf(wlan) == R.drawable.wifi_yellow);
        Config.rideControlConnState.setIntValue(-11);
        waitUntil(() -> imageOf(wlan) == R.drawable.wifi_red);

        // while connected the label tells the ECU's mode
        String[][] modes = {{"e4", "Error 4 reported by the iRC"}, {"e", "Error reported by the iRC"},
                {"ex", "Error reported by the iRC"}, {"h", ""}};
        for (String[] mode : modes)
        {
            // Each report has the form ":i:m:<mode>.s.n:". Modes "e" and "ex" both give the
            // generic error text, "e4" gives the numbered one, and "h" clears the label.
            ecu.send(":i:m:" + mode[0] + ".s.n:");
            waitUntil(() -> text(R.id.lbl_system_message).equals(mode[1]));
        }

        // Disconnecting first matters here: while connected the label shows the ECU's mode, so
        // state 39 can only show "Connecting…" once the link is down.
        RCProtocolTCP.get().disconnect();
        Config.rideControlConnState.setIntValue(39);
        waitUntil(() -> text(R.id.lbl_system_message).equals("Connecting…") && imageOf(wlan) == R.drawable.wifi_yellow);
    }

    @Test
    public void modeButtonsSendWhileConnectedAndFollowTheEcu() throws Exception
    {
        // No ECU is started here, so the first comfort tap must leave the button unchecked and
        // disabled.
        startApp();
        RadioButton comfort = (RadioButton) app.findViewById(R.id.btn_comfort_plus);
        RadioButton auto = (RadioButton) app.findViewById(R.id.btn_auto);
        RadioButton sport = (RadioButton) app.findViewById(R.id.btn_sport_plus);
        comfort.performClick();
        assertFalse(comfort.isChecked());
        assertFalse(comfort.isEnabled());

        connectEcu();
        ecu.send(":i:m:h.s.n:");
        // Mode "h" selects the sport button and hides the second segmented control; mode "a" later
        // shows it again.
        waitUntil(() -> sport.isChecked() && sport.isEnabled());
        assertEquals(View.INVISIBLE, app.findViewById(R.id.segmented_control2).getVisibility());

        comfort.performClick();
        // Comfort is sent as mode letter "s", the same letter that StartTest's ":i:m:s.s.n:"
        // report uses to check comfort.
        ecu.waitForReceived(":s:m:s:");
        assertTrue(comfort.isChecked());

        // for a second after a tap the ECU's reports do not move the buttons
        Thread.sleep(1100);
        // This report comes after the 1100 ms sleep, so it falls outside the one-second hold and
        // must move the selection to auto.
        ecu.send(":i:m:a.s.n:");
        waitUntil(() -> auto.isChecked());
        assertEquals(View.VISIBLE, app.findViewById(R.id.segmented_control2).getVisibility());
    }

    @Test
    public void profileButtonStoresProfileAndSendsItsValues() throws Exception
    {
        startEcu();
        startApp();
        RadioButton profile2 = (RadioButton) app.findViewById(R.id.btn_profile2);
        // The second profile button is labelled "Normal".
        assertEquals("Normal", profile2.getText().toString());

        profile2.performClick();
        // Tapping it sends these assist values, and the active profile is stored zero-based: the
        // second button gives 1, both in Config and in param_105.
        ecu.waitForReceived(":s:t:14.16.10.50.4.");
        assertEquals(1, Config.getActiveProfile());
        assertEquals(1, MyApplication.getMySharedPreferences().getInt("param_105", -1));
    }
}
