/*
 * Checks two settings-screen behaviours through the shared AppTestCase fixtures: tapping the
 * comfort light button cycles its image, stores its value in the shared preferences and sends it
 * to the ECU fixture, and tapping the info button starts the impressum activity.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;

public class SettingsScreenTest extends AppTestCase
{
    @Test
    public void lightButtonCyclesStoresShowsAndSendsItsValue() throws Exception
    {
        startEcu();
        openSettings();
        ImageButton comfort = (ImageButton) app.findViewById(R.id.imgbtn_light_comfort_plus);
        // Before any tap the three light buttons start from different images: comfort all off,
        // auto ring only, sport all on.
        assertEquals(R.drawable.lightbtn_alloff, imageOf(comfort));
        assertEquals(R.drawable.lightbtn_ringonly, imageOf((ImageButton) app.findViewById(R.id.imgbtn_light_auto)));
        assertEquals(R.drawable.lightbtn_allon, imageOf((ImageButton) app.findViewById(R.id.imgbtn_light_sport_plus)));

        // Indexed by value - 1, so taps one to four expect ring only, status only, all on, then
        // all off again.
        int[] images = {R.drawable.lightbtn_ringonly, R.drawable.lightbtn_statusonly, R.drawable.lightbtn_allon,
                R.drawable.lightbtn_alloff};
        for (int value = 1; value <= 4; value++)
        {
            comfort.performClick();
            assertEquals(images[value - 1], imageOf(comfort));
            // The stored value is value % 4, so the fourth tap wraps to 0; for example it expects
            // 0 in param_500 and the frame ":s:cf:1.0.1.3.". The default -1 makes a missing key
            // fail.
            assertEquals(value % 4, MyApplication.getMySharedPreferences().getInt("param_500", -1));
            ecu.waitForReceived(":s:cf:1." + value % 4 + ".1.3.");
        }
    }

    @Test
    public void infoOpensTheImpressum()
    {
        openSettings();
        app.findViewById(R.id.imagebtn_info).performClick();
        // getNextStartedActivity gives the intent the click started, without running that
        // activity.
        assertEquals(ImpressumActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
