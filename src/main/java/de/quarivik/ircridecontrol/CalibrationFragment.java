/*
 * Displays the calibration state and drives calibration from one button whose role is recomputed
 * on every redraw. In the start role the button asks for the phone orientation, hands it to
 * PhoneAccelerometer, then starts Calibration and switches the phone to AUTO mode. In any other
 * role it cancels. While the page is visible it observes four parameters: sample signals refresh
 * only the status view, and every other change redraws the whole page on the UI thread. Each
 * redraw first computes a percentage from counters, then picks texts and visibility from
 * Calibration's progress.
 */
package de.quarivik.ircridecontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Fragment shows the current calibration state and 
 * let the user start the calibration of both controllers, the iPhone and iRC 
 * 
 * If no RiDE control system is connected the calibrate button is hidden
 * and the calibration status is shown as unknown
 * 
 *
 */
public class CalibrationFragment extends Fragment implements Observer
{
	/**
	 * Percent from 0 to 100 shown in the progress bar; outside the counting states it keeps its
	 * last value.
	 */
	private int progressCounter = 0;
	
	/**
	 * Role of the single button, chosen by updateButton and read by the click handler.
	 */
	private enum CalFragBtnState {
		startCalibration,
		cancelCalibration,
		reset
	};
	
	private CalFragBtnState buttonState = CalFragBtnState.startCalibration;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View rootView = inflater.inflate(R.layout.fragment_calibration_view, container, false);
        
        Button button = (Button) rootView.findViewById(R.id.btn_calibrate);
        ProgressBar progBar = (ProgressBar) rootView.findViewById(R.id.prgbar_calib);
        
        // Hidden until a redraw reaches a calibrating state.
        progBar.setVisibility(View.INVISIBLE);
        
        button.setOnClickListener(new Button.OnClickListener()
        {	          
            public void onClick(View v)
			{
            	// Only the start role opens the dialog; both the cancelCalibration and reset roles
            	// fall through to calibrationCancelled.
            	if ( buttonState == CalFragBtnState.startCalibration )
				{
            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
				
            		alertDialogBuilder
						.setTitle(R.string.select_phone_orientation_title)
						.setCancelable(true)
						.setNegativeButton(R.string.answer_cancel,new DialogInterface.OnClickListener() 
							{
								// Dismissing the dialog with cancel also goes through
								// calibrationCancelled, so a cancel is sent and calibration values
								// are requested again.
								public void onClick(DialogInterface dialog,int id) 
								{
									calibrationCancelled();
									dialog.dismiss();
								}
							} )
						.setItems(getResources().getStringArray(R.array.select_phone_orientation_array), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									// Index 0 selects UPRIGHT and 1 selects FLAT, following the
									// order of the string array; any other index cancels and
									// returns before calibration starts.
									switch (which)
									{
										case 0:
											PhoneAccelerometer.get().setOrientation(Constants.UPRIGHT);
											
											break;
										case 1:
											PhoneAccelerometer.get().setOrientation(Constants.FLAT);
											
											break;
										default:
											calibrationCancelled();
											dialog.dismiss();
										
											return;
									}
									
									// The orientation is set before startCalibration, which starts
									// the accelerometer and registers Calibration for direction
									// changes.
									Calibration.get().startCalibration();
									Config.setPhoneMode(Constants.AUTO);
									// Immediate redraw; isInProgress is now true, so the button
									// switches to its cancel role.
									updateCompleteView();
									
									dialog.dismiss();
								}
							});				
					
            		AlertDialog alertDialog = alertDialogBuilder.create();

            		alertDialog.show();
				}
				else
				{
					calibrationCancelled();
				}		
            }
        });
        
        return rootView;
    }  
       
	@Override 
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
	   super.setUserVisibleHint(isVisibleToUser);
	   // Observers are attached only while the page is visible, and a status request is sent each
	   // time it becomes visible.
	   if (isVisibleToUser)
	   {
		   registerObserver();
		   
		   // if Calibrate Fragment is showed on screen request calibration status
		   RCProtocolTCP.get().requestCalibrationStatus();
		   
		   updateCompleteView();
	   }
	   else
	   {
		   unregisterObserver();
	   }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		updateCompleteView();
	}
	
	private void updateCalibrationInformation()
    {
		updateButton();
		
		if (Calibration.get().getProgress() == Calibration.CalState.CALIBRATION_STARTED
		  ||Calibration.get().getProgress() == Calibration.CalState.IPHONE_CALIBRATED_075)
		{
			// Phone phases take progress from the accelerometer's offset counter. Multiplying
			// before dividing keeps integer precision: with a counter of 30 and a maximum of 120,
			// (30*100)/120 gives 25, whereas 30/120*100 would give 0.
			int stopAt = PhoneAccelerometer.PHONE_OFFSET_MAX;
			int counter = PhoneAccelerometer.get().getOffsetCounter();
			
			progressCounter = (counter*100)/stopAt;
		}
		else if (Calibration.get().getProgress() == Calibration.CalState.IPHONE_CALIBRATED)
		{
			// Sums the four direction counters. A stopAt of 400 treats each counter as
			// contributing up to 100: for example 100+100+50+0 = 250 gives (250*100)/400 = 62.
			int counter = Calibration.get().getAccelCounter()
					    + Calibration.get().getDecelCounter()
					    + Calibration.get().getLeftCounter()
					    + Calibration.get().getRightCounter();
			int stopAt = 400;
			
			progressCounter = (counter*100)/stopAt;
		}
    	
    	updateProgressBar();
    	updateCalibrationDisplays();
    }
    
    private void updateCalibrationDisplays()
    {
    	TextView statusText = (TextView)getView().findViewById(R.id.lbl_calibration_status);
    	TextView infoText = (TextView)getView().findViewById(R.id.lbl_connect_phone);
    	
    	ProgressBar progBar = (ProgressBar) getView().findViewById(R.id.prgbar_calib);

    	// Any connection state other than ERROR counts as connected.
    	if ( Config.rideControlConnState.getIntValue() != Constants.ERROR )
    	{
    		// A calibrated system overrides the progress state. A calValuesState of 0, which
    		// initCalibration sets, means the values are not held yet, so they are requested and a
    		// notice is shown.
    		if ( Config.isSystemCalibrated() )
        	{
          		statusText.setText(R.string.system_is_calibrated);
          		infoText.setVisibility(View.INVISIBLE);
          		progBar.setVisibility(View.INVISIBLE);
          		
          		if ( Measurements.calValuesState.getIntValue() == 0 )
          		{
          			RCProtocolTCP.get().getCalibrationValues();
          			infoText.setText(R.string.getting_calibration_parameters);
          			infoText.setVisibility(View.VISIBLE);
          		}
        	}
        	else 
        	{         
	    		switch ( Calibration.get().getProgress() )
	    		{
		    		case NOT_CALIBRATED:
		    			statusText.setText(R.string.system_is_not_calibrated);
		    			infoText.setText(R.string.press_calibrate);
		    			infoText.setVisibility(View.VISIBLE);
		    			progBar.setVisibility(View.INVISIBLE);
		    			
		    			break;
		    		case CALIBRATION_STARTED:
		    			statusText.setText(R.string.calibrating_the_phone);
		    			infoText.setText(R.string.dont_move_car_or_phone);
		    			infoText.setVisibility(View.VISIBLE);
		    			progBar.setVisibility(View.VISIBLE);
		    			
		    			break;
		    		case IPHONE_CALIBRATED_075:
		    			statusText.setText(R.string.calibrating_the_phone);
		    			infoText.setText(R.string.prepare_car);
		    			infoText.setVisibility(View.VISIBLE);
		    			progBar.setVisibility(View.VISIBLE);
		    			
		    			break;
		    		case IPHONE_CALIBRATED:                   
		    			statusText.setText(R.string.calibrating_irc);
		    			infoText.setText(R.string.please_drive_car);
		    			infoText.setVisibility(View.VISIBLE);
		    			progBar.setVisibility(View.VISIBLE);
		    			
		    			break;
		    		// ECU_CALIBRATED is displayed once and then moved to REQUESTING. Once the
		    		// progress parameter notifies its observers, the next redraw takes the
		    		// REQUESTING branch.
		    		case ECU_CALIBRATED:
		       			statusText.setText(R.string.requesting_irc_status);
		    			infoText.setVisibility(View.INVISIBLE);
		    			progBar.setVisibility(View.INVISIBLE);
		    			
		    			Calibration.get().setProgress(Calibration.CalState.REQUESTING);
		    			
		    			break;
		    		case REQUESTING:
		    			// Leaves the texts unchanged and sends a value request on each redraw
		    			// until the system reports calibrated.
		    			RCProtocolTCP.get().getCalibrationValues();
		    			
		    			break;
		    		// Covers UNKNOWN and CALIBRATED; unlike the disconnected case, the second line
		    		// stays hidden.
		    		default:
		    			statusText.setText(R.string.calibration_status_unknown);
		    			infoText.setText(R.string.calibration_status_unknown2);
		       			infoText.setVisibility(View.INVISIBLE);
		    			progBar.setVisibility(View.INVISIBLE);
		    			
		    			break;
	    		}
        	}
    	}
    	else 
    	{
    		statusText.setText(R.string.calibration_status_unknown);
			infoText.setText(R.string.calibration_status_unknown2);
			infoText.setVisibility(View.VISIBLE);
			progBar.setVisibility(View.INVISIBLE);
    	}
    }
    	
    private void updateProgressBar()
    {
    	ProgressBar progBar = (ProgressBar) getView().findViewById(R.id.prgbar_calib);
    	progBar.setProgress(progressCounter);    	
    }
    
    private void updateButton()
    {
        Button calibrateButton = (Button) getView().findViewById(R.id.btn_calibrate);
        
    	// When disconnected, the button is hidden and deactivated, and buttonState keeps its
    	// previous role.
    	if ( Config.rideControlConnState.getIntValue() != Constants.ERROR )
    	{    	
	        calibrateButton.setActivated(true);
	        calibrateButton.setVisibility(View.VISIBLE);
	        
	        // Precedence: calibrated gives the reset role, otherwise a running calibration gives
	        // cancel, otherwise start.
	        if ( Config.isSystemCalibrated() )
	        {
	        	buttonState = CalFragBtnState.reset;
	        	calibrateButton.setText(R.string.reset);
	        }
	        else if (Calibration.get().isInProgress())
			{        	       	
	        	buttonState = CalFragBtnState.cancelCalibration;
	        	calibrateButton.setText(R.string.cancel_calibration);
			}
			else
			{
				buttonState = CalFragBtnState.startCalibration;
				calibrateButton.setText(R.string.start_calibration);
			}
    	}
    	else
    	{
    		calibrateButton.setActivated(false);
	        calibrateButton.setVisibility(View.INVISIBLE);    		
    	}
    }
    
    /**
     * Update this fragment's view, this is necessary if
     * fragment is visible but has currently no user focus
     * but calibration has just started or stopped 
     */
	private void updateCompleteView()
	{
		// The view is null before onCreateView or after onDestroyView, and observer notifications
		// and the dialog can arrive at those times.
		if ( getView() != null )
		{
		    updateCalibrationInformation();
		    updateButton();
		    
		    CalibrationStatusView csview = (CalibrationStatusView)getView().findViewById(R.id.calibration_status_view);
		    csview.update();
		    
		    // update the view to visualize the changed progressbar...
		    getView().invalidate();
		}
	}
	
	private void calibrationCancelled()
	{
	    // Sends the cancel command, stops the accelerometer and its observer, and sets the
	    // progress to NOT_CALIBRATED, which also notifies this fragment if it is registered.
	    Calibration.get().cancelCalibration();
	    
	    ProgressBar progBar = (ProgressBar) getView().findViewById(R.id.prgbar_calib);
	    progBar.setVisibility(View.INVISIBLE);
	 
	    updateCompleteView();
	    
	    // request new calibration parameters once after a short delay
	    Timer calTimer = new Timer();
	    // Runs once, 500 ms after the cancel, on the Timer's own thread rather than the UI thread,
	    // and then ends that thread.
	    calTimer.schedule(new TimerTask() {		
		        @Override
		        public void run() {		       	        
		        	RCProtocolTCP.get().getCalibrationValues();
		        	calTimer.cancel();
		        }
		    }, 
		    500);    
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches observers here as well, because the view can be destroyed without the
		// visibility hint turning false.
		unregisterObserver();
	}
	
	@Override	
	public void update(Observable observable, Object data) 
	{
		// Sample signals update the status view directly on the notifying thread; every other
		// parameter posts a full redraw to the UI thread.
		if ( Calibration.parCalDirectionProg == observable )
		{
			if ( getView() != null )
			{
				CalibrationStatusView csview = (CalibrationStatusView)getView().findViewById(R.id.calibration_status_view);
			    csview.update();
			}			
		}
		else
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {        
						updateCompleteView();
				}
			});
		}		
	}
	
	private void registerObserver()
	{
		// Registration mirrors unregisterObserver exactly, so the same four parameters are added
		// and removed.
		Calibration.parCalProgress.addObserver(this);
		Measurements.accelerationSum.addObserver(this);
		Config.rideControlCalState.addObserver(this);
		Calibration.parCalDirectionProg.addObserver(this);
	}
	
	private void unregisterObserver()
	{
		Calibration.parCalProgress.deleteObserver(this);
		Measurements.accelerationSum.deleteObserver(this);
		Config.rideControlCalState.deleteObserver(this);
		Calibration.parCalDirectionProg.deleteObserver(this);
	}
}
