/*
 * Draws a calibration and acceleration status panel: a gray frame always, and, only while the ride
 * control connection state is CONNECTED, either stacked direction arrows (once calibrated) or a
 * three-lamp signal with optional debug counters. onDraw first calls calcOrigins to lay out all
 * points from the current view size, then reads shared Config, Measurements and Calibration state
 * to choose what to draw. Every helper reconfigures the single shared Paint before drawing, so
 * each sets its own color and style rather than relying on the previous call. Callers trigger a
 * redraw through update.
 */
package de.quarivik.ircridecontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class CalibrationStatusView extends View {

    /**
     * Upper bound of the arrow scale: the fill thresholds lvl[4..7] are spread between the profile
     * assist value and this.
     */
    private final static float MAX_ACC_LEVEL = 3.0f;
    /**
     * Lower bound: the first arrow appears once the acceleration sum reaches this, and lvl[0..3]
     * span from here up to the assist value.
     */
    private final static float MIN_ACC_LEVEL = 0.4f;
    /**
     * Pixel gap used both as the frame inset from top and bottom and as the spacing between
     * stacked arrows.
     */
    private final int ELEMENT_DISTANCE = 10;

    private Paint paint;
    private Point centerRed, centerYellow, centerGreen, center;
    private Point leftTurn[], rightTurn[], speedUp[], speedDown[];
    private double signalHeight, signalWidth;
    private float radius, margin;
    /**
     * Sizes of the four stacked arrows, index 0 nearest the center; both grow linearly with the
     * index and are recomputed on every draw.
     */
    private int[] width,height;
    /**
     * Eight thresholds from calcLevels: entries 0..3 decide whether arrow i is drawn, entries 4..7
     * whether it is filled.
     */
    private float[] lvl;

    public CalibrationStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        width = new int[4];
        height = new int[4];
        lvl = new float[8];
        speedUp = new Point[4];
        speedDown = new Point[4];
        leftTurn = new Point[4];
        rightTurn = new Point[4];
        // The margin serves both as the gap between lamps and as the amount each lamp radius is
        // shrunk in calcOrigins.
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.cal_view_margin);
        paint = new Paint();
        center = new Point();
        centerRed = new Point();
        centerYellow = new Point();
        centerGreen = new Point();
        // All Points are allocated once here and later only changed through set in calcOrigins, so
        // drawing allocates none of them.
        for ( int i = 0; i < 4; i++){
            speedUp[i] = new Point();
            speedDown[i] = new Point();
            leftTurn[i] = new Point();
            rightTurn[i] = new Point();
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setARGB(255,80,80,80);
        // Frame lines sit 60 px in from each side and ELEMENT_DISTANCE from top and bottom, drawn
        // whatever the connection state.
        canvas.drawLine(60, ELEMENT_DISTANCE, 60, getHeight()- ELEMENT_DISTANCE, paint);
        canvas.drawLine(60, ELEMENT_DISTANCE, getWidth()-60, ELEMENT_DISTANCE, paint);
        canvas.drawLine(60, getHeight()-ELEMENT_DISTANCE, getWidth()-60, getHeight()-ELEMENT_DISTANCE, paint);
        canvas.drawLine(getWidth()-60, ELEMENT_DISTANCE, getWidth()-60, getHeight()-ELEMENT_DISTANCE, paint);

        if( Config.rideControlConnState.getIntValue() == Constants.CONNECTED) {
            // Layout is recomputed every frame, so size changes take effect without a separate
            // size callback.
            calcOrigins();
            if( Config.isSystemCalibrated()){
                // Each arrow method returns at once unless Measurements.accelDirection matches its
                // direction, so at most one set of arrows appears.
                drawLeftTurn(canvas);
                drawRightTurn(canvas);
                drawSpeedUp(canvas);
                drawSpeedDown(canvas);
            }else{
                drawSignalLight(canvas);
                drawProgress(canvas);
            }
        }
    }

    /**
     * Triangle with its base on the vertical line through origin, spanning width, and its tip
     * height pixels away along x; a negative height makes it point toward smaller x, as
     * drawRightTurn uses.
     */
    private void drawLateralArrow(Canvas canvas, Point origin, int height, int width){
        Path arrow = new Path();
        arrow.moveTo(origin.x, origin.y);
        arrow.lineTo(origin.x, origin.y - width / 2);
        arrow.lineTo(origin.x+ height, origin.y );
        arrow.lineTo(origin.x, origin.y+ width/2);
        arrow.lineTo(origin.x, origin.y);
        canvas.drawPath(arrow, paint);
    }

    /**
     * The same triangle turned: base horizontal through origin, tip height pixels along y; a
     * negative height points it up, as drawSpeedUp uses.
     */
    private void drawLongitudinalArrow(Canvas canvas, Point origin, int height, int width){
        Path arrow = new Path();
        arrow.moveTo(origin.x, origin.y);
        arrow.lineTo(origin.x + width/2, origin.y );
        arrow.lineTo(origin.x, origin.y + height);
        arrow.lineTo(origin.x - width/2, origin.y);
        arrow.lineTo(origin.x, origin.y);
        canvas.drawPath(arrow, paint);
    }

    /**
     * Filled when the sum reaches the arrow's fill threshold and the ride control mode is AUTO,
     * otherwise only outlined; color and stroke width are reset each time because the signal-light
     * drawing changes them.
     */
    private void setupPaintForLevel( float lvl_auto ){
        if (  Measurements.accelerationSum.getFloatValue() >= lvl_auto && Config.rideControlMode.getIntValue() == Constants.AUTO){
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setARGB(255, 22, 96, 170);
        paint.setStrokeWidth(1);
    }

    private void drawLeftTurn(Canvas canvas){
        if ( Measurements.accelDirection.getIntValue() == Constants.LEFT) {
            // Thresholds are recomputed from the active profile's lateral assist value on each
            // draw, so profile edits show on the next frame.
            calcLevels(Config.latAssistValue[Config.getActiveProfile()].getFloatValue());
            for(int i = 0; i < 4; i++ ) {
                // Arrows are cumulative: with assist 2.0 the levels are 0.4, 0.8, 1.2, 1.6, so a
                // sum of 1.0 draws arrows 0 and 1, and arrow 1 is filled only from 2.25 in AUTO
                // mode.
                if ( Measurements.accelerationSum.getFloatValue() >= lvl[i]) {
                    setupPaintForLevel( lvl[i+4]);
                    drawLateralArrow(canvas, leftTurn[i], height[i], width[i]);
                }
            }
        }
    }

    private void drawRightTurn(Canvas canvas) {
        if ( Measurements.accelDirection.getIntValue() == Constants.RIGHT) {
            calcLevels(Config.latAssistValue[Config.getActiveProfile()].getFloatValue());
            for (int i = 0; i < 4; i++) {
                if (  Measurements.accelerationSum.getFloatValue() >= lvl[i]) {
                    setupPaintForLevel( lvl[i+4]);
                    // These origins lie left of center, and the negative height makes each arrow
                    // point further left, away from the center.
                    drawLateralArrow(canvas, rightTurn[i], -height[i], width[i]);
                }
            }
        }
    }

    private void drawSpeedUp(Canvas canvas) {
        if ( Measurements.accelDirection.getIntValue() == Constants.SPEEDUP) {
            // Longitudinal arrows take their thresholds from the profile's longitudinal assist
            // value instead of the lateral one.
            calcLevels(Config.longAssistValue[Config.getActiveProfile()].getFloatValue());
            for (int i = 0; i < 4; i++) {
                if (  Measurements.accelerationSum.getFloatValue() >= lvl[i]) {
                    setupPaintForLevel( lvl[i+4]);
                    drawLongitudinalArrow(canvas, speedUp[i], -height[i], width[i]);
                }
            }
        }
    }

    private void drawSpeedDown(Canvas canvas) {
        if ( Measurements.accelDirection.getIntValue() == Constants.SPEEDDOWN) {
            calcLevels(Config.longAssistValue[Config.getActiveProfile()].getFloatValue());
            for (int i = 0; i < 4; i++) {
                if ( Measurements.accelerationSum.getFloatValue() >= lvl[i]) {
                    setupPaintForLevel( lvl[i+4]);
                    drawLongitudinalArrow(canvas, speedDown[i], height[i], width[i]);
                }
            }
        }
    }

    /**
     * Lit lamps are opaque; unlit ones use alpha 50 so the lamp position stays faintly visible.
     */
    private void drawGreenSignalLight(Canvas canvas, boolean bOn){
        if ( bOn){
            paint.setARGB(255, 0, 255, 51);
        }else {
            paint.setARGB(50, 0, 255, 51);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerGreen.x, centerGreen.y, radius,paint);
    }

    private void drawYellowSignalLight(Canvas canvas, boolean bOn){
        if ( bOn){
            paint.setARGB(255, 255, 255, 0);
        }else {
            paint.setARGB(50, 255, 255, 0);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerYellow.x, centerYellow.y, radius,paint);
    }

    private void drawRedSignalLight(Canvas canvas, boolean bOn){
        if ( bOn){
            paint.setARGB(255, 255, 51, 0);
        }else {
            paint.setARGB(50, 255, 51, 0);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerRed.x, centerRed.y, radius,paint);
    }

    private void drawSignalLight(Canvas canvas){
        // The housing rectangle is centered on the view, signalHeight tall and a third as wide,
        // drawn with a 3 px stroke that is reset to 1 afterwards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setARGB(255, 80, 80, 80);
        float left = (float) (center.x - signalWidth/2.0);
        float right = (float) (center.x + signalWidth/2.0);
        float top = (float) (center.y - signalHeight/2.0);
        float bottom = (float) (center.y + signalHeight/2.0);
        canvas.drawRect( left, top, right, bottom, paint);
        paint.setStrokeWidth(1);

        drawGreenSignalLight(canvas, false);

        // Lamp pattern by calibration progress: none lit when not calibrated, red when started,
        // red plus yellow at the intermediate state, green alone at the final state; any other
        // state leaves only the dim green fill and the outlines.
        if ( Calibration.get().getProgress() == Calibration.CalState.NOT_CALIBRATED){
            drawGreenSignalLight(canvas, false);
            drawYellowSignalLight(canvas,false);
            drawRedSignalLight(canvas,false);
        }else if ( Calibration.get().getProgress() == Calibration.CalState.CALIBRATION_STARTED){
            drawGreenSignalLight(canvas, false);
            drawYellowSignalLight(canvas,false);
            drawRedSignalLight(canvas,true);
        }else if ( Calibration.get().getProgress() == Calibration.CalState.IPHONE_CALIBRATED_075){
            drawGreenSignalLight(canvas, false);
            drawYellowSignalLight(canvas,true);
            drawRedSignalLight(canvas,true);
        }else if ( Calibration.get().getProgress() == Calibration.CalState.IPHONE_CALIBRATED){
            drawGreenSignalLight(canvas, true);
            drawYellowSignalLight(canvas,false);
            drawRedSignalLight(canvas,false);
        }
        // Gray outlines are drawn last so every lamp keeps a visible border over its fill.
        paint.setARGB(255, 80, 80, 80);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle( centerGreen.x, centerGreen.y, radius, paint);
        canvas.drawCircle( centerYellow.x, centerYellow.y, radius, paint);
        canvas.drawCircle( centerRed.x, centerRed.y, radius, paint);
    }

    @SuppressLint("DefaultLocale")
    private void drawProgress(Canvas canvas){
        // Counters are shown only in debug mode; the text size is a thirty-third of the view
        // width, rounded down to whole pixels.
        if ( DebugActivity.isDebugModeActive()) {
            paint.setARGB(255,160,160,160);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setTextSize(getWidth() / 33);
            // Each %% prints a literal percent sign after its counter.
            String progress = String.format("left: %d %%, right: %d %%, speedup: %d %%, speeddown:%d %%",
                    Calibration.get().getLeftCounter(),
                    Calibration.get().getRightCounter(),
                    Calibration.get().getAccelCounter(),
                    Calibration.get().getDecelCounter());
            canvas.drawText(progress, 80, 30, paint);
        }
    }

    private void calcOrigins() {
        // Lamps stack in thirds of a housing half the view height: a height of 600 and a margin of
        // 10 give a 300 by 100 housing, radius 40, and red and green centers 100 px above and
        // below the center.
        signalHeight = 0.5 * getHeight();
        signalWidth = signalHeight / 3;
        radius = (float) ((signalHeight / 3) / 2.0 - margin);
        center.set(getWidth() / 2, getHeight() / 2);
        centerRed.set(center.x, center.y - (int) ( 2*(radius + margin)));
        centerYellow.set(center.x ,center.y );
        centerGreen.set(center.x,center.y + (int) ( 2*(radius + margin)));

        for ( int i = 0; i < 4; i++) {
            // Integer division happens before multiplying: at width 960 the widths are 60, 120,
            // 180, 240 and the heights 20, 40, 60, 80.
            width[i] =  getWidth() / 16 *(i+1);
            height[i] = getWidth() / 48 *(i+1);
        }

        // Each chain starts half of arrow 0's width from the center, and each next origin moves
        // outward by the previous arrow's height plus ELEMENT_DISTANCE, giving speedUp offsets of
        // 30, 60, 110 and 180 px above center at width 960.
        speedUp[0].set(center.x, center.y - width[0]/2);
        speedUp[1].set(speedUp[0].x, speedUp[0].y - ELEMENT_DISTANCE - height[0] );
        speedUp[2].set(speedUp[1].x, speedUp[1].y - ELEMENT_DISTANCE - height[1] );
        speedUp[3].set(speedUp[2].x, speedUp[2].y - ELEMENT_DISTANCE - height[2] );

        speedDown[0].set(center.x, center.y + width[0]/2);
        speedDown[1].set(speedDown[0].x, speedDown[0].y + ELEMENT_DISTANCE + height[0] );
        speedDown[2].set(speedDown[1].x, speedDown[1].y + ELEMENT_DISTANCE + height[1] );
        speedDown[3].set(speedDown[2].x, speedDown[2].y + ELEMENT_DISTANCE + height[2] );

        leftTurn[0].set(center.x+width[0]/2, center.y);
        leftTurn[1].set(leftTurn[0].x+ELEMENT_DISTANCE+height[0], leftTurn[0].y );
        leftTurn[2].set(leftTurn[1].x+ELEMENT_DISTANCE+height[1], leftTurn[1].y );
        leftTurn[3].set(leftTurn[2].x+ELEMENT_DISTANCE+height[2], leftTurn[2].y );

        rightTurn[0].set(center.x-width[0]/2, center.y);
        rightTurn[1].set(rightTurn[0].x-ELEMENT_DISTANCE-height[0], rightTurn[0].y );
        rightTurn[2].set(rightTurn[1].x-ELEMENT_DISTANCE-height[1], rightTurn[1].y );
        rightTurn[3].set(rightTurn[2].x-ELEMENT_DISTANCE-height[2], rightTurn[2].y );
    }

    /**
     * Splits MIN..assist into four equal visibility steps and assist..MAX into four fill steps;
     * lvl[4] equals assist itself, so the innermost arrow fills exactly at the assist value.
     */
    private void calcLevels( float assist){
        lvl[0] = MIN_ACC_LEVEL;
        lvl[1] = lvl[0] + (assist - MIN_ACC_LEVEL)/4;
        lvl[2] = lvl[0] + 2*(assist - MIN_ACC_LEVEL)/4;
        lvl[3] = lvl[0] + 3*(assist - MIN_ACC_LEVEL)/4;
        lvl[4] = assist;
        lvl[5] = lvl[4] + (MAX_ACC_LEVEL - assist)/4;
        lvl[6] = lvl[4] + 2*(MAX_ACC_LEVEL - assist)/4;
        lvl[7] = lvl[4] + 3*(MAX_ACC_LEVEL - assist)/4;
    }

    /**
     * Public redraw trigger: invalidate schedules onDraw rather than drawing immediately.
     */
    public void update(){
        invalidate();
    }
}
