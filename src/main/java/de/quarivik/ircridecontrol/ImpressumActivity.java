/*
 * Shows the impressum layout, keeps the screen on, and clears FirstView.fromHomeScreen when the
 * user leaves through Back or Up. A three-finger gesture reveals a button that opens
 * DebugActivity. The fingers must first move down, then back up, each time by more than 60 percent
 * of the display height. Start positions are kept in y between touch events, and actionDownReady
 * records that the downward half is done.
 */
package de.quarivik.ircridecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

public class ImpressumActivity extends Activity {

	/**
	 * Becomes true after the downward swipe and is never reset, so the upward half can be finished
	 * in a later gesture.
	 */
	private boolean actionDownReady = false;
	/**
	 * Start y of up to three pointers, compared against on each move.
	 */
	private float y[] = new float[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impressum);
		// Show the Up button in the action bar.
		setupActionBar();
		
		// The click opens DebugActivity using the button's own context.
		findViewById( R.id.btn_activate_debug_view ).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				Context c = v.getContext();
				c.startActivity( new Intent( c, DebugActivity.class ) );
			}
		});

		getWindow().addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	@Override
	public void onBackPressed() {
		// Cleared before leaving; the Up button does the same.
		FirstView.fromHomeScreen = false;
		super.onBackPressed();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			FirstView.fromHomeScreen = false;
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Threshold of 60 percent of the display height, e.g. 1152 px on a 1920 px tall display.
		int y_limit = (int) (size.y * 0.6);
		
		boolean eventResult = true;

		int action = event.getActionMasked();

		// Start positions are recorded each time another finger lands; i < y.length caps it at
		// three.
		if( action == MotionEvent.ACTION_POINTER_DOWN ) {
			for( int i=0; i<event.getPointerCount() && i<y.length; i++ ) {
				y[i] = event.getY(i);
			}
		}

		// three-finger swipe down, then up, reveals the debug button
		if( event.getPointerCount() == 3 ) {

			if( action == MotionEvent.ACTION_MOVE ) {

				float delta_y[] = new float[3];

				for( int i=0; i<3; i++ ) {
					delta_y[i] = event.getY(i)-y[i];
				}

				if( actionDownReady ) {
					// Upward: each finger must move more than y_limit above the positions recorded
					// when the downward swipe ended.
					if( delta_y[0] < -y_limit && delta_y[1] < -y_limit && delta_y[2] < -y_limit ) {
						findViewById( R.id.btn_activate_debug_view ).setVisibility( View.VISIBLE );
						findViewById( R.id.btn_activate_debug_view ).setEnabled( true );
					}
				} else {
					if( delta_y[0] > y_limit && delta_y[1] > y_limit && delta_y[2] > y_limit ) {

						// The baseline resets to the current positions so the upward swipe is
						// measured from the bottom of the downward one.
						actionDownReady = true;
						for( int i=0; i<3; i++ ) {
							y[i] = event.getY(i);
						}
					}
				}
				
			}		
		} else {
			// Other pointer counts go to default handling; three-finger events are always
			// consumed.
			eventResult = super.onTouchEvent(event);
		}

		return eventResult;
	}



}
