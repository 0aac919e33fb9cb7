/*
 * Draws custom views on Robolectric's legacy shadow canvas and counts what it recorded (circles,
 * paths, lines and texts) to check which drawing branch ran. It also checks that every R field
 * that resolves maps back to its own type and name.
 */
package de.quarivik.ircridecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class ViewsTest extends AppTestCase
{
    @Test
    public void calibrationStatusViewDrawsSignalLightOrArrows()
    {
        CalibrationStatusView view = new CalibrationStatusView(RuntimeEnvironment.getApplication(), null);
        Config.rideControlConnState.setIntValue(-10);
        // With connection state -10 the calibration view draws no circles.
        assertFalse(draw(view).hasDrawnCircle());

        Config.rideControlConnState.setIntValue(40);
        Calibration.get().setProgress(Calibration.CalState.IPHONE_CALIBRATED_075);
        ShadowLegacyCanvas light = draw(view);
        // With state 40 and the 075 calibration progress, it draws the signal light as seven
        // circles and no arrow paths.
        assertEquals(7, light.getCirclePaintHistoryCount());
        assertFalse(light.hasDrawnPath());

        // calibrated: one arrow per level reached, in the measured direction; with the lateral
        // assist value 2.5 the levels are 0.4, 0.925, 1.45 and 1.975
        Config.setRideControlCalState(Calibration.CalState.CALIBRATED);
        Measurements.accelDirection.setIntValue(Constants.LEFT);
        Measurements.accelerationSum.setFloatValue(1.1f);
        ShadowLegacyCanvas arrows = draw(view);
        assertFalse(arrows.hasDrawnCircle());
        // A sum of 1.1 passes the levels 0.4 and 0.925 but not 1.45, so exactly two arrow paths
        // are drawn.
        assertEquals(2, arrows.getPathPaintHistoryCount());
    }

    @Test
    public void graphViewDrawsHistoryAndAssistLines()
    {
        GraphView view = new GraphView(RuntimeEnvironment.getApplication(), null);
        view.updateAssistValues(2.0f, 1.5f);
        ShadowLegacyCanvas single = draw(view);
        assertEquals(4 + 2 + 5 + 1 + 199, single.getLinePaintHistoryCount());
        // Uncalibrated, a single "Assist value" label is drawn.
        assertEquals("Assist value", single.getDrawnTextEvent(2).text);

        view.setCalibrated(true);
        ShadowLegacyCanvas split = draw(view);
        // Calibrated, the line count doubles the history (2 * 199) along with most other groups,
        // because each direction gets its own plot.
        assertEquals(4 + 4 + 10 + 2 + 2 * 199, split.getLinePaintHistoryCount());
        assertEquals("Longitudinal assist value", split.getDrawnTextEvent(4).text);
        // Text event 7 is the second value given to updateAssistValues, printed as "1.5".
        assertEquals("1.5", split.getDrawnTextEvent(7).text);
    }

    @Test
    public void eachResourceCarriesTheIdRJavaGivesIt() throws Exception
    {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        // Each nested R class, such as drawable or id, is scanned through its public int fields.
        for (Class<?> type : R.class.getClasses())
        {
            for (Field field : type.getFields())
            {
                try
                {
                    // The name getResourceName reports must be "package:type/field" for the id
                    // that R gives it.
                    assertEquals("de.quarivik.ircridecontrol:" + type.getSimpleName() + "/" + field.getName(),
                            resources.getResourceName(field.getInt(null)));
                    found++;
                }
                catch (Resources.NotFoundException e)
                {
                    // a resource of a screen that is not in the project
                }
            }
        }
        // Requiring more than 100 matches keeps the test from passing when nearly every lookup
        // falls into the catch.
        assertTrue(found > 100);
    }
}
