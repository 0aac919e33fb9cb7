package de.quarivik.ircridecontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric against the ECU at 127.0.0.1, port -Decu.port (13013), runs it
 * for -Dapp.seconds (3) and writes its screen to target/screen.png. Not part of the test run:
 * mvn -B test -Dtest=RunApp -Decu.port=13013
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestCase
{
    @Test
    public void run() throws Exception
    {
        setEcuPort(Integer.getInteger("ecu.port", 13013));
        FirstView activity = Robolectric.buildActivity(FirstView.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 3);
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's screen: " + file.getAbsolutePath());
    }
}
