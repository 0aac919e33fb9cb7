/*
 * Draws acceleration history from Measurements as line charts on a 0 to 5 scale: one full-height
 * plot when uncalibrated, or a top and a bottom plot when calibrated. onDraw computes pixel scales
 * from the view size once, then draws frame, axes, assist threshold lines, sample lines and, in
 * AUTO ride-control mode, indicators. Callers set the assist thresholds and the calibration flag
 * through public methods, and each triggers a redraw. All steps share one Paint, so each sets its
 * own colour, width and style first.
 */
package de.quarivik.ircridecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class GraphView extends View {

	/**
	 * Minimum acceleration sum before a direction arrow is highlighted.
	 */
	private final float MIN_ACC_VALUE = 0.2f;
	
	private Paint paint;
	
	/**
	 * min_plot is the pixel y for value 0 and max_plot for value 5; px_per_step is pixels per
	 * unit. Suffix 1 is the top plot, suffix 2 the bottom plot, no suffix the single plot.
	 */
	private float max_plot, min_plot, margin, fullscale, px_per_step;
	private float max_plot1, min_plot1, fullscale1, px_per_step1;
	private float max_plot2, min_plot2, fullscale2, px_per_step2;
	/**
	 * px_per_x is the horizontal spacing between consecutive samples.
	 */
	private float fullX, px_per_x;
	private float centerX, centerY1, centerY2;

    /**
     * Thresholds in the same units as the plotted samples; assist1 serves the single or top plot,
     * assist2 the bottom plot.
     */
    private float assist1 = 0f, assist2 = 0f;

    private String sLongAssist, sLatAssist, sAssist;

    private boolean isCalibrated = false;
	/**
	 * Guards initScales so the layout is computed only on the first draw.
	 */
	private boolean scalesInitialized = false;

    private DecimalFormat df = new DecimalFormat("0.0");
	
	private Point ind_lvl1, ind_lvl2_l, ind_lvl2_r, ind_lvl3_l, ind_lvl3_r;
	private Point center;
	/**
	 * Set in initScales, except INDICATOR_DISTANCE, which comes from resources here.
	 */
	private int INDICATOR_WIDTH, INDICATOR_HEIGHT, INDICATOR_DISTANCE;
	private int CAL_IND_HEIGHT, CAL_IND_WIDTH;

	private Path path;
	
	public GraphView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    this.paint = new Paint();

        this.sLongAssist = context.getResources().getString( R.string.longitudinal_assist_value );
        this.sLatAssist = context.getResources().getString( R.string.lateral_assist_value );
        this.sAssist = context.getResources().getString( R.string.assist_value );

		this.center = new Point();
		this.ind_lvl1 = new Point();
		this.ind_lvl2_l = new Point();
		this.ind_lvl2_r = new Point();
		this.ind_lvl3_l = new Point();
		this.ind_lvl3_r = new Point();
	    
		margin =context.getResources().getDimensionPixelSize( R.dimen.graph_view_margin );
		INDICATOR_DISTANCE = context.getResources().getDimensionPixelSize( R.dimen.graph_view_ind_margin );
		CAL_IND_HEIGHT = context.getResources().getDimensionPixelSize( R.dimen.graph_view_ind_size );
		CAL_IND_WIDTH = context.getResources().getDimensionPixelSize( R.dimen.graph_view_ind_size );
		
		this.path = new Path();
	}
	
	
	private void drawFrame( Canvas canvas ) {
		// Lines run at coordinate 1 and size minus 1 so all four edges fall inside the view.
		paint.setARGB( (0xFF), (0xAE), (0xAE), (0xAE) );
		paint.setStrokeWidth( 1f );
		paint.setStyle( Paint.Style.FILL_AND_STROKE );
		canvas.drawLine( 1, 1, getWidth()-1, 1, paint );
		canvas.drawLine( getWidth()-1, 1, getWidth()-1, getHeight()-1, paint );
		canvas.drawLine( getWidth()-1, getHeight()-1, 1, getHeight()-1, paint );
		canvas.drawLine( 1, getHeight()-1, 1, 1, paint );
	}
	
	private void drawAxis( Canvas canvas ) {
		paint.setStrokeWidth( 1f );
		paint.setStyle( Paint.Style.FILL );
		
		// Calibrated layout: each plot gets its own vertical axis and baseline.
		if( isCalibrated ) {
			paint.setARGB( (0xFF), (0xA0), (0xA0), (0xA0) );
			canvas.drawLine( margin, max_plot1, margin, min_plot1, paint );
			canvas.drawLine( margin, max_plot2, margin, min_plot2, paint );
			canvas.drawLine( margin, min_plot1, getWidth()-margin, min_plot1, paint );
			canvas.drawLine( margin, min_plot2, getWidth()-margin, min_plot2, paint );
			
			float textSize = getContext().getResources().getDimensionPixelSize( R.dimen.small_text_size );
			paint.setTextSize( textSize );
			// Labels mark only 0 and 5 at each plot's ends; adding half the text size roughly
			// centres each label on its line. The middle positions match min_plot1 and max_plot2,
			// which are h/2 minus and plus margin/2.
			canvas.drawText( "0", margin/2f, getHeight()-margin + textSize/2f, paint );
			canvas.drawText( "5", margin/2f, getHeight()/2+margin/2f + textSize/2f, paint );
			canvas.drawText( "0", margin/2f, getHeight()/2-margin/2f + textSize/2f, paint );
			canvas.drawText( "5", margin/2f, margin + textSize/2f, paint );
			
			paint.setARGB( (0xFF), (0x40), (0x40), (0x40) );
			// Gridlines at values 1 to 5; at i = 5 the offset equals fullscale, so the last line
			// lies on max_plot.
			for( int i=1; i<=5; i++ ) {
				canvas.drawLine( margin, min_plot1-(px_per_step1*i), getWidth()-margin, min_plot1-(px_per_step1*i), paint );
				canvas.drawLine( margin, min_plot2-(px_per_step2*i), getWidth()-margin, min_plot2-(px_per_step2*i), paint );
			}		
		} else {
			paint.setARGB( (0xFF), (0xA0), (0xA0), (0xA0) );
			canvas.drawLine( margin, max_plot, margin, min_plot, paint );
			canvas.drawLine( margin, min_plot, getWidth()-margin, min_plot, paint );
			
			float textSize = getContext().getResources().getDimensionPixelSize( R.dimen.small_text_size );
			paint.setTextSize( textSize );
			canvas.drawText( "0", margin/2f, getHeight()-margin + textSize/2f, paint );
			canvas.drawText( "5", margin/2f, margin + textSize/2f, paint );
			
			paint.setARGB( (0xFF), (0x40), (0x40), (0x40) );
			for( int i=1; i<=5; i++ ) {
				canvas.drawLine( margin, min_plot-(px_per_step*i), getWidth()-margin, min_plot-(px_per_step*i), paint );
			}
		}
	}

	private void drawAssistLines( Canvas canvas ) {
		paint.setStrokeWidth( 1f );
		paint.setStyle( Paint.Style.FILL );
		
		// This local margin shadows the field but reads the same resource.
		float margin = getContext().getResources().getDimensionPixelSize( R.dimen.graph_view_margin );
		
		if( isCalibrated ) {
			paint.setARGB( (0xFF), (0xFF), (0xFF), (0xFF) );
			// y = min_plot1 - assist1*px_per_step1; with min_plot1 200, px_per_step1 34 and
			// assist1 2.5, the line is at y = 115.
			canvas.drawLine( margin, min_plot1-(assist1*px_per_step1), getWidth()-margin, min_plot1-(assist1*px_per_step1), paint );
			canvas.drawLine( margin, min_plot2-(assist2*px_per_step2), getWidth()-margin, min_plot2-(assist2*px_per_step2), paint );
			
			paint.setTextSize( getContext().getResources().getDimensionPixelSize( R.dimen.normal_text_size ) );

            // The baseline sits 1 px above the line, so the text rests on it: name at the left,
            // value 2*margin from the right edge.
            canvas.drawText( sLongAssist, margin+2f, min_plot1-(assist1*px_per_step1+1f), paint );
            // The "0.0" pattern shows one decimal, so 3 is shown as "3.0".
            canvas.drawText( df.format(assist1), getWidth()-(2f*margin), min_plot1-(assist1*px_per_step1+1f), paint );

            canvas.drawText( sLatAssist, margin+1f, min_plot2-(assist2*px_per_step2+1f), paint );
            canvas.drawText( df.format(assist2), getWidth()-(2f*margin), min_plot2-(assist2*px_per_step2+1f), paint );
		} else {
			paint.setARGB( (0xFF), (0xFF), (0xFF), (0xFF) );
			canvas.drawLine( margin, min_plot-(assist1*px_per_step), getWidth()-margin, min_plot-(assist1*px_per_step), paint );
			
			paint.setTextSize( getContext().getResources().getDimensionPixelSize( R.dimen.normal_text_size ) );

            canvas.drawText( sAssist, margin+1f, min_plot-(assist1*px_per_step+1f), paint );
            canvas.drawText( df.format(assist1), getWidth()-(2f*margin), min_plot-(assist1*px_per_step+1f), paint );
		}
	}

	private void drawMeasurements( Canvas canvas ) {
		paint.setARGB( (0xFF), (0x80), (0x80), (0xFF) );
		paint.setStrokeWidth( 3f );
		
		if( isCalibrated ) {
			// Draws size-1 segments joining consecutive samples, sample i at x = margin +
			// i*px_per_x; with fewer than two samples nothing is drawn.
			for( int i=0; i<Measurements.accLongMeasurements.size()-1; i++ ) {
				float x1 = margin+i*px_per_x;
				float x2 = margin+(i+1)*px_per_x;
				
				float y1 = min_plot1-(Measurements.accLongMeasurements.get(i))*px_per_step1;
				float y2 = min_plot1-(Measurements.accLongMeasurements.get(i+1))*px_per_step1;
				
				// Only the top is clamped: values above 5 are pinned to max_plot1, and values
				// below 0 are drawn as they fall.
				if( y1 < max_plot1 ) y1 = max_plot1;
				if( y2 < max_plot1 ) y2 = max_plot1;
				
				canvas.drawLine( x1, y1, x2, y2, paint );
			}
			
			for( int i=0; i<Measurements.accLatMeasurements.size()-1; i++ ) {
				float x1 = margin+i*px_per_x;
				float x2 = margin+(i+1)*px_per_x;
				
				float y1 = min_plot2-(Measurements.accLatMeasurements.get(i))*px_per_step2;
				float y2 = min_plot2-(Measurements.accLatMeasurements.get(i+1))*px_per_step2;
				
				if( y1 < max_plot2 ) y1 = max_plot2;
				if( y2 < max_plot2 ) y2 = max_plot2;
				
				canvas.drawLine( x1, y1, x2, y2, paint );
			}
		} else {
			// The single plot draws accMeasurements over the full height.
			for( int i=0; i<Measurements.accMeasurements.size()-1; i++ ) {
				float x1 = margin+i*px_per_x;
				float x2 = margin+(i+1)*px_per_x;
				
				float y1 = min_plot-(Measurements.accMeasurements.get(i))*px_per_step;
				float y2 = min_plot-(Measurements.accMeasurements.get(i+1))*px_per_step;
				
				if( y1 < max_plot ) y1 = max_plot;
				if( y2 < max_plot ) y2 = max_plot;
				
				canvas.drawLine( x1, y1, x2, y2, paint );
			}
		}		
		
		// Resets the width so later steps start from 1 px.
		paint.setStrokeWidth( 1f );
	}

    private void drawIndicators( Canvas canvas ) {
    	// Indicators appear only in AUTO ride-control mode.
    	if( Config.rideControlMode.getIntValue() == Constants.AUTO ) {
    		if( !isCalibrated ) {
    			// Thresholds at 25, 50, 75 and 100 percent of assist1; with assist1 2.0 they are
    			// 0.5, 1.0, 1.5 and 2.0, so a sum of 1.2 draws the centre bar and the inner pair.
    			float assistLvl1 = assist1*0.25f;
    			float assistLvl2 = assist1*0.5f;
    			float assistLvl3 = assist1*0.75f;
    			float assistLvl4 = assist1;
    			
    			paint.setStrokeWidth( 1f );
    			// Reaching full assist fills the bars; below it they are outlined in the same
    			// colour.
    			if( Measurements.accelerationSum.getFloatValue() >= assistLvl4 ) {
    				paint.setARGB( (0xCC), (0xFF), (0xFF), (0x00) );
    				paint.setStyle( Paint.Style.FILL_AND_STROKE );
    			} else {
    				paint.setARGB( (0xCC), (0xFF), (0xFF), (0x00) );
    				paint.setStyle( Paint.Style.STROKE );
    			}

    			// Bars grow outward: centre bar first, then the inner pair, then the outer pair.
    			if( Measurements.accelerationSum.getFloatValue() >= assistLvl1 ) 
    				canvas.drawRect( ind_lvl1.x, 			ind_lvl1.y, 	ind_lvl1.x+INDICATOR_WIDTH, 				ind_lvl1.y+INDICATOR_HEIGHT, paint );

    			if( Measurements.accelerationSum.getFloatValue() >= assistLvl2 ) {
    				canvas.drawRect( ind_lvl2_l.x, 		ind_lvl2_l.y, 	ind_lvl2_l.x+INDICATOR_WIDTH, 				ind_lvl2_l.y+INDICATOR_HEIGHT, paint );
    				canvas.drawRect( ind_lvl2_r.x, 		ind_lvl2_r.y, 	ind_lvl2_r.x+INDICATOR_WIDTH, 				ind_lvl2_r.y+INDICATOR_HEIGHT, paint );
    			}
    			
    			if( Measurements.accelerationSum.getFloatValue() >= assistLvl3 ) {
    				canvas.drawRect( ind_lvl3_l.x, 		ind_lvl3_l.y, 	ind_lvl3_l.x+INDICATOR_WIDTH, 				ind_lvl3_l.y+INDICATOR_HEIGHT, paint );
    				canvas.drawRect( ind_lvl3_r.x, 		ind_lvl3_r.y, 	ind_lvl3_r.x+INDICATOR_WIDTH, 				ind_lvl3_r.y+INDICATOR_HEIGHT, paint );
    			}
    		} else {
    			// arrows around the centers of the two plots, one per acceleration direction code
    			updateStrokeForInd( assist2, Constants.RIGHT );
    			// Each arrow resets the shared path, traces a closed triangle and draws it with
    			// the style set just before by updateStrokeForInd. The two lateral arrows sit
    			// around centerY2 and use assist2; the two longitudinal arrows sit around centerY1
    			// and use assist1.
    			path.reset();
    			// A vertical base at INDICATOR_DISTANCE left of centre, CAL_IND_HEIGHT tall, with
    			// the tip CAL_IND_WIDTH further left.
    			path.moveTo( centerX-INDICATOR_DISTANCE, 		centerY2 );
    			path.lineTo( centerX-INDICATOR_DISTANCE, 		centerY2+CAL_IND_HEIGHT/2 );
    			path.lineTo( centerX-INDICATOR_DISTANCE-CAL_IND_WIDTH, 	centerY2 );
    			path.lineTo( centerX-INDICATOR_DISTANCE, 		centerY2-CAL_IND_HEIGHT/2 );
    			path.lineTo( centerX-INDICATOR_DISTANCE, 		centerY2 );
    			canvas.drawPath( path, paint );

    			updateStrokeForInd( assist2, Constants.LEFT );
    			path.reset();
    			path.moveTo( centerX+INDICATOR_DISTANCE, 		centerY2 );
    			path.lineTo( centerX+INDICATOR_DISTANCE, 		centerY2+CAL_IND_HEIGHT/2 );
    			path.lineTo( centerX+INDICATOR_DISTANCE+CAL_IND_WIDTH, 	centerY2 );
    			path.lineTo( centerX+INDICATOR_DISTANCE, 		centerY2-CAL_IND_HEIGHT/2 );
    			path.lineTo( centerX+INDICATOR_DISTANCE, 		centerY2 );
    			canvas.drawPath( path, paint );

    			// Upward triangle whose base lies INDICATOR_DISTANCE above the top plot's centre.
    			updateStrokeForInd( assist1, Constants.SPEEDUP );
    			path.reset();
    			path.moveTo( centerX, 							centerY1-INDICATOR_DISTANCE );
    			path.lineTo( centerX+CAL_IND_WIDTH/2, 			centerY1-INDICATOR_DISTANCE );
    			path.lineTo( centerX, 							centerY1-INDICATOR_DISTANCE-CAL_IND_HEIGHT );
    			path.lineTo( centerX-CAL_IND_WIDTH/2, 			centerY1-INDICATOR_DISTANCE );
    			path.lineTo( centerX, 							centerY1-INDICATOR_DISTANCE );
    			canvas.drawPath( path, paint );

    			// Mirror image below the top plot's centre, pointing down.
    			updateStrokeForInd( assist1, Constants.SPEEDDOWN );
    			path.reset();
    			path.moveTo( centerX, 							centerY1+INDICATOR_DISTANCE );
    			path.lineTo( centerX+CAL_IND_WIDTH/2, 			centerY1+INDICATOR_DISTANCE );
    			path.lineTo( centerX, 							centerY1+INDICATOR_DISTANCE+CAL_IND_HEIGHT );
    			path.lineTo( centerX-CAL_IND_WIDTH/2, 			centerY1+INDICATOR_DISTANCE );
    			path.lineTo( centerX, 							centerY1+INDICATOR_DISTANCE );
    			canvas.drawPath( path, paint );
    		}
    	}
    }

    /**
     * An arrow is highlighted only when the measured direction code matches and the sum is at
     * least MIN_ACC_VALUE. It is bright yellow once the sum reaches assistVal, semi-transparent
     * yellow below that in HARD state, and dark yellow otherwise; unmatched arrows are thin dark
     * grey.
     */
    private void updateStrokeForInd( float assistVal, int direction ) {
    	if( Measurements.accelDirection.getIntValue() == direction && 
    			Measurements.accelerationSum.getFloatValue() >= MIN_ACC_VALUE ) {
			if( Measurements.accelerationSum.getFloatValue() >= assistVal ) {
				paint.setARGB( (0xFF), (0xFF), (0xFF), (0x00) );
			} else if( Config.rideControlState.getIntValue() == Constants.HARD ) {
				paint.setARGB( (0xCC), (0xFF), (0xFF), (0x00) );
			} else {
				paint.setARGB( (0xFF), (0x54), (0x54), (0x00) );
			}
			paint.setStrokeWidth( 2.5f );
			paint.setStyle( Paint.Style.STROKE );
		} else {
			paint.setARGB( (0xFF), (0x33), (0x33), (0x33) );
			paint.setStrokeWidth( 1.5f );
			paint.setStyle( Paint.Style.STROKE );
    	}
    }
	
	private void initScales() {
		if( !scalesInitialized ) {
			// Screen y grows downward, so value 0 (min_plot) has the larger y.
			min_plot = getHeight()-margin;
			max_plot = margin;
			
			// With height 400 and margin 20, the top plot spans y 20 to 190 and the bottom 210 to
			// 380, a gap of one margin; px_per_step1 is 34. getHeight()/2 is integer division, so
			// odd heights round down.
			min_plot1 = (getHeight()/2)-margin/2f;
			max_plot1 = margin;

			min_plot2 = getHeight()-margin;
			max_plot2 = (getHeight()/2)+margin/2f;
			
			fullscale = (min_plot-max_plot);
			fullscale1 = (min_plot1-max_plot1);
			fullscale2 = (min_plot2-max_plot2);
			
			px_per_step = fullscale/5f;
			px_per_step1 = fullscale1/5f;
			px_per_step2 = fullscale2/5f;
			
			fullX = getWidth()-(2f*margin);
			// fullX divided by the sample count; the last sample index still lies within fullX.
			px_per_x = fullX/Constants.NUMBER_OF_MEAS_VALUES;
			
			centerX = getWidth()/2;
			centerY1 = ((min_plot1-max_plot1)/2f) + max_plot1;
			centerY2 = ((min_plot2-max_plot2)/2f) + max_plot2;
			
			center.x = getWidth()/2;
			center.y = getHeight()/2;
			
			// Integer division: width 600 gives 600/3/5 = 40, and with INDICATOR_DISTANCE 10 the
			// width is 35.
			INDICATOR_WIDTH = getWidth()/3/5-INDICATOR_DISTANCE/2;
			INDICATOR_HEIGHT = (int) (margin * 0.5);
			
			// The centre bar is centred horizontally; each pair steps out by distance plus width.
			// At y = margin/4 with height margin/2, the bars sit in the top margin strip above the
			// plot.
			ind_lvl1.x = center.x-INDICATOR_WIDTH/2;
			ind_lvl1.y = (int) (margin * 0.25);
			
			ind_lvl2_l.x = ind_lvl1.x-INDICATOR_DISTANCE-INDICATOR_WIDTH;
			ind_lvl2_l.y = ind_lvl1.y;
			ind_lvl2_r.x = ind_lvl1.x+INDICATOR_DISTANCE+INDICATOR_WIDTH;
			ind_lvl2_r.y = ind_lvl1.y;

			ind_lvl3_l.x = ind_lvl2_l.x-INDICATOR_DISTANCE-INDICATOR_WIDTH;
			ind_lvl3_l.y = ind_lvl1.y;
			ind_lvl3_r.x = ind_lvl2_r.x+INDICATOR_DISTANCE+INDICATOR_WIDTH;
			ind_lvl3_r.y = ind_lvl1.y;
			
			// Set only after every field is filled; a later size change is not picked up.
			scalesInitialized = true;
		}
	}

	
    @Override
	protected void onDraw( Canvas canvas ) {
    	super.onDraw( canvas );

    	// Scales are computed here rather than in the constructor because the view has no width or
    	// height until it is laid out.
    	initScales();
    	// Order matters: each layer paints over the previous ones, so the indicators come last.
    	drawFrame( canvas );
    	drawAxis( canvas );
    	drawAssistLines( canvas );
    	drawMeasurements( canvas );
    	drawIndicators( canvas );
    }

    public void update() {
    	// invalidate only schedules a redraw and must be called on the UI thread.
    	this.invalidate();
    }

    /**
     * assistValue1 drives the single or top plot and the up and down arrows; assistValue2 drives
     * the bottom plot and the side arrows.
     */
    public void updateAssistValues( float assistValue1, float assistValue2 ) {
    	this.assist1 = assistValue1;
    	this.assist2 = assistValue2;
    	this.update();
    }

    /**
     * Both layouts are already computed in initScales, so switching needs only a redraw.
     */
    public void setCalibrated( boolean calib ) {
    	isCalibrated = calib;
    	update();
    }

}
