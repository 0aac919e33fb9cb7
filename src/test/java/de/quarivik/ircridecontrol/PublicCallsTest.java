/*
 * Calls the public Config, ParameterTable and RCProtocolTCP methods directly, without a screen. It
 * covers profile values and names kept in the shared preferences and restored by re-running the
 * start-up init. It also covers the ECU's assist and sensor commands and the Wi-Fi network check.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

public class PublicCallsTest extends AppTestCase
{
    /** What MyApplication does at start. */
    private static void restart()
    {
        // Measurements.Init is left out, so only the parameter table and Config are rebuilt from
        // the preferences.
        ParameterTable.parameterTable.Init(RuntimeEnvironment.getApplication());
        Config.Init();
    }

    @Test
    public void parametersAndProfileNamesSurviveARestart()
    {
        Config.longAssistValue[0].setFloatValue(3.1f);
        Config.tolerance[0].setIntValue(70);
        Config.saveProfileValues(0);
        // The active profile is kept as well, and 2 comes back after the restart.
        Config.setActiveProfile(2);
        ParameterTable.parameterTable.sProfileName[1] = "City";
        ParameterTable.parameterTable.saveProfileNames();
        // This is set after the save, so it does not survive: the restart brings back 2.5.
        Config.latAssistValue[0].setFloatValue(4.0f);

        restart();
        assertEquals(3.1f, Config.longAssistValue[0].getFloatValue(), 1e-6f);
        assertEquals(70, Config.tolerance[0].getIntValue());
        assertEquals(2.5f, Config.latAssistValue[0].getFloatValue(), 1e-6f);
        assertEquals(2, Config.getActiveProfile());
        assertEquals("City", ParameterTable.parameterTable.sProfileName[1]);
    }

    @Test
    public void profileResetsGoToStoredOrDefaultValues()
    {
        Config.assistTime[1].setFloatValue(3.0f);
        Config.saveProfileValues(1);
        Config.assistTime[1].setFloatValue(4.0f);
        Config.sensitivity[1].setIntValue(1);
        // Only the saved 3.0 and the stored sensitivity 4 come back, and the unsaved 4.0 and 1 are
        // dropped.
        Config.resetProfileToStoredValues(1);
        assertEquals(3.0f, Config.assistTime[1].getFloatValue(), 1e-6f);
        assertEquals(4, Config.sensitivity[1].getIntValue());

        // A later stored reset still gives 1.0, so the test expects the default reset to replace
        // the stored values too.
        Config.resetProfileToDefault(1);
        assertEquals(1.0f, Config.assistTime[1].getFloatValue(), 1e-6f);
        Config.resetProfileToStoredValues(1);
        assertEquals(1.0f, Config.assistTime[1].getFloatValue(), 1e-6f);
    }

    @Test
    public void assistValuesAndSensorResetAreAskedOfTheEcu() throws Exception
    {
        connectEcu();
        // The request goes out as ":i:t:?:", and the answer lands in profile 0, with 9 becoming
        // 0.9.
        RCProtocolTCP.get().requestAssistValuesFromECU();
        ecu.waitForReceived(":i:t:?:");
        ecu.send(":i:t:9.8.7.6.5:");
        waitUntil(() -> Config.sensitivity[0].getIntValue() == 5);
        assertEquals(0.9f, Config.longAssistValue[0].getFloatValue(), 1e-6f);

        RCProtocolTCP.get().resetAccSensor();
        ecu.waitForReceived(":s:se:r:");
    }

    @Test
    public void validWifiIsTheEcusNetwork()
    {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The second call sees the changed SSID, so the network name is read again on every call.
        shadowOf(info).setSSID("Quarivik iRC");
        shadowOf(wifi).setConnectionInfo(info);
        assertTrue(RCProtocolTCP.get().isInValidWifi());

        shadowOf(info).setSSID("Home");
        assertFalse(RCProtocolTCP.get().isInValidWifi());
    }
}
