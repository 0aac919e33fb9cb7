package de.quarivik.ircridecontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Observable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as Robolectric starts it, pointed by its address setting at this machine, and
 * clears the singletons the app keeps for its whole process after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    EcuPeer ecu;
    FirstView app;
    ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** Gives the phone an accelerometer in Robolectric's sensor shadow. */
    void addAccelerometer()
    {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    /** Sends the same accelerometer reading (m/s^2) some times. */
    void feed(float x, float y, float z, int samples)
    {
        for (int i = 0; i < samples; i++)
        {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {x, y, z}).setTimestamp(i).build());
        }
    }

    /** Starts the launcher activity as the phone does and waits for its connection attempt. */
    FirstView startApp()
    {
        app = Robolectric.buildActivity(FirstView.class).setup().get();
        waitUntil(() -> Config.rideControlConnState.getIntValue() != 39);
        return app;
    }

    /** Starts the app and pages to the Settings screen. */
    void openSettings()
    {
        startApp();
        ((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(2);
        waitUntil(() -> app.findViewById(R.id.imgbtn_light_comfort_plus) != null);
    }

    String text(int id)
    {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** Draws the view at 480 x 400 on a canvas that records what is drawn. */
    static ShadowLegacyCanvas draw(View view)
    {
        view.layout(0, 0, 480, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    static int imageOf(ImageButton button)
    {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Before
    public void pointAppAtThisMachine() throws Exception
    {
        // A port closed again, so nothing answers until a test starts its ECU peer.
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        setEcuPort(port);
    }

    EcuPeer startEcu() throws Exception
    {
        ecu = new EcuPeer();
        setEcuPort(ecu.port());
        return ecu;
    }

    /** Starts the ECU peer and connects the app's protocol to it, without a screen. */
    void connectEcu() throws Exception
    {
        startEcu();
        RCProtocolTCP.get().connect();
        waitUntil(() -> RCProtocolTCP.get().isConnected() && Config.rideControlConnState.getIntValue() == 40);
    }

    static void setEcuPort(int port)
    {
        MyApplication.getMySharedPreferences().edit()
                .putString("targetIPAddr", "127.0.0.1").putInt("targetPort", port).commit();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        fail("condition not met in time");
    }

    @After
    public void resetProcessState() throws Exception
    {
        RCProtocolTCP.get().disconnect();
        if (ecu != null)
        {
            ecu.close();
        }
        setStatic(RCProtocolTCP.class, "protocol", null);
        setStatic(PhoneAccelerometer.class, "accelerometer", null);
        setStatic(Calibration.class, "calibration", null);
        for (Observable o : new Observable[] {Calibration.parCalProgress, Calibration.parCalDirectionProg,
                PhoneAccelerometer.phoneDirection, PhoneAccelerometer.phoneCalibrationDone,
                Measurements.newMeasurementsAvailable})
        {
            o.deleteObservers();
        }
        Calibration.parCalProgress.setIntValue(0);
        Measurements.accMeasurements.clear();
        Measurements.accLatMeasurements.clear();
        Measurements.accLongMeasurements.clear();
        setStatic(DebugActivity.class, "activityView", null);
        setStatic(DebugActivity.class, "debugModeActive", false);
        setStatic(DebugActivity.class, "debugTcpMsg", false);
        Field messages = DebugActivity.class.getDeclaredField("messages");
        messages.setAccessible(true);
        ((java.util.List<?>) messages.get(null)).clear();
        FirstView.fromHomeScreen = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
