/*
 * Android fragment for the ride-control start screen, with a connection icon, two radio groups
 * (riding mode and profile) and a status line. Taps on a mode or profile button reach Config only
 * while RCProtocolTCP reports a connection. Otherwise the tapped button is unchecked again. While
 * the fragment is visible it observes four Config values, and each notification redraws the whole
 * screen on the UI thread through updateStartView. The allowUpdateSegCtrl flag is shared by the
 * mode tap handlers, a Timer thread and the redraw code.
 */
package de.quarivik.ircridecontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class StartFragment extends Fragment implements Observer {
	
	/**
	 * When false, updateModeSelectionSegmentedControl skips both the mode check-state and the
	 * enabling of the mode buttons. A mode tap clears it, and the timer sets it back.
	 */
	private boolean allowUpdateSegCtrl = true;
	/**
	 * Keeps the last scheduled Timer so the next tap can cancel it. Each Timer runs its task on
	 * its own background thread.
	 */
	private Timer waitTimer;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_start_view, container, false);
		
		((ImageButton)rootView.findViewById(R.id.imgbtn_wlan_state)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon triggers a reconnect in any connection state.
				RCProtocolTCP.get().reconnect();			
			}
		});
		// Phone modes: 10 = Comfort+, 20 = Auto, 30 = Sport+
		((RadioButton)rootView.findViewById(R.id.btn_comfort_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection the tap is undone by unchecking the button the click just
				// checked, and nothing is sent to Config.
				if(RCProtocolTCP.get().isConnected()) {
					// Redraws are blocked before the new mode is set, so a notification arriving
					// within the next second cannot overwrite the user's choice.
					disableAutoUpdateSegCtrl();
					Config.setPhoneMode(Constants.SOFT);					
				} else {
					((RadioButton)v).setChecked(false);
				}
			}
		});
		((RadioButton)rootView.findViewById(R.id.btn_sport_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RCProtocolTCP.get().isConnected()) {
					disableAutoUpdateSegCtrl();
					Config.setPhoneMode(Constants.HARD);					
				} else {
					((RadioButton)v).setChecked(false);
				}
			}
		});
		((RadioButton)rootView.findViewById(R.id.btn_auto)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RCProtocolTCP.get().isConnected()) {
					disableAutoUpdateSegCtrl();
					Config.setPhoneMode(Constants.AUTO);					
				} else {
					((RadioButton)v).setChecked(false);
				}
			}
		});		
		((RadioButton)rootView.findViewById(R.id.btn_profile1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RCProtocolTCP.get().isConnected()) {
					// Profile indices 0 to 2 match the sProfileName slots and the switch in
					// updateProfileSelectionSegmentedControl. Profile taps do not block redraws.
					Config.setActiveProfile(0);					
				} else {
					((RadioButton)v).setChecked(false);
				}				 
			}
		});
		((RadioButton)rootView.findViewById(R.id.btn_profile2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RCProtocolTCP.get().isConnected()) {
					Config.setActiveProfile(1);					
				} else {
					((RadioButton)v).setChecked(false);
				}				 
			}
		});
		((RadioButton)rootView.findViewById(R.id.btn_profile3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RCProtocolTCP.get().isConnected()) {
					Config.setActiveProfile(2);					
				} else {
					((RadioButton)v).setChecked(false);
				}								 
			}
		});
		return rootView;
    }  
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
     	// java.util.Observable ignores a second addObserver of the same observer and a
     	// deleteObserver of an absent one, so repeated hints are harmless.
     	if(isVisibleToUser) {
     		registerObserver();
            // The hint can arrive before onCreateView, and updateStartView does nothing until a
            // view exists.
            updateStartView();
     	} else {
     		unregisterObserver();
     	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Redraws on resume without registering; registration follows only the visibility hint.
	    updateStartView();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the observers together with the view so later notifications have no view to draw
		// on.
		unregisterObserver();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Observers are notified on whatever thread changed the value, and views may only be
		// touched on the UI thread. The observers are removed with the view, before the fragment
		// detaches; only a notification already under way then could still find getActivity() null.
		getActivity().runOnUiThread(new Runnable() {
		     public void run() {
		    	 // Rereads every Config value instead of using observable or data, so it makes no
		    	 // difference which value changed.
		    	 updateStartView();
		     }
		});
	}
	
	/**
	 * Blocks model-driven redraws of the mode radio buttons for 1000 ms after a user tap, so a
	 * mode update that still carries the old value cannot flip the selection back. Each call
	 * cancels the timer of the call before, so only the last tap's timer clears the flag.
	 */
	private void disableAutoUpdateSegCtrl() {
		allowUpdateSegCtrl = false;
		if (waitTimer != null) {
			waitTimer.cancel();
		}
		// A new Timer is needed because a cancelled Timer rejects further schedule calls with
		// IllegalStateException.
		waitTimer = new Timer();
		waitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				allowUpdateSegCtrl = true;
			}
		}, 1000);
	}
		
	private void registerObserver() {
		Config.rideControlConnState.addObserver(this);
		Config.rideControlMode.addObserver(this);
		Config.rideControlState.addObserver(this);
		Config.activeProfile.addObserver(this);
	}
	
	private void unregisterObserver() {
		Config.rideControlConnState.deleteObserver(this);
		Config.rideControlMode.deleteObserver(this);
		Config.rideControlState.deleteObserver(this);
		Config.activeProfile.deleteObserver(this);
	}
	
	private void updateConnectionButton() {
		// getView() is non-null here because updateStartView checks it before calling.
		ImageButton wlanButton = ((ImageButton)getView().findViewById(R.id.imgbtn_wlan_state));
    	// CONNECTING and BUSY show yellow, CONNECTED blue, and every other state, ERROR included,
    	// red.
    	switch(Config.rideControlConnState.getIntValue()) {
    	case Constants.CONNECTING:
    	case Constants.BUSY:
    		wlanButton.setImageResource(R.drawable.wifi_yellow);
    		break;
    	case Constants.CONNECTED:
    		wlanButton.setImageResource(R.drawable.wifi_blue);    			
			break;
    	default:	
    		wlanButton.setImageResource(R.drawable.wifi_red);
			break;
    	}
    	wlanButton.invalidate();	
	}
	
	private void updateModeSelectionSegmentedControl() {
		if(allowUpdateSegCtrl) {
			switch(Config.rideControlMode.getIntValue()) {
        	case Constants.HARD: 			
        		((RadioButton)getView().findViewById(R.id.btn_sport_plus)).setChecked(true);
        		break;
        	case Constants.SOFT: 			
        		((RadioButton)getView().findViewById(R.id.btn_comfort_plus)).setChecked(true);
				break;
        	case Constants.AUTO:
        		((RadioButton)getView().findViewById(R.id.btn_auto)).setChecked(true);
				break;
        	// Mode values other than HARD, SOFT and AUTO leave the current check unchanged.
        	default: break;
        	}       		      	
			
			// Mode buttons are disabled only while connecting or in error. BUSY and the other
			// states enable them, and taps are still checked against isConnected.
			if(Config.rideControlConnState.getIntValue() == Constants.CONNECTING || 
					Config.rideControlConnState.getIntValue() == Constants.ERROR) {					
				getView().findViewById(R.id.segmented_control1).setEnabled(false);
				((RadioButton)getView().findViewById(R.id.btn_comfort_plus)).setEnabled(false);
				((RadioButton)getView().findViewById(R.id.btn_sport_plus)).setEnabled(false);
				((RadioButton)getView().findViewById(R.id.btn_auto)).setEnabled(false);
			} else {
				getView().findViewById(R.id.segmented_control1).setEnabled(true);
				((RadioButton)getView().findViewById(R.id.btn_comfort_plus)).setEnabled(true);
				((RadioButton)getView().findViewById(R.id.btn_sport_plus)).setEnabled(true);
				((RadioButton)getView().findViewById(R.id.btn_auto)).setEnabled(true);
			}
		}
	}
	
	/**
	 * Reads the first three entries of sProfileName.
	 */
	private void updateProfileSelectionSegmentedControl() {
		// Segmented Controller Labels
		((RadioButton)getView().findViewById(R.id.btn_profile1)).setText(ParameterTable.parameterTable.sProfileName[0]);
		((RadioButton)getView().findViewById(R.id.btn_profile2)).setText(ParameterTable.parameterTable.sProfileName[1]);
		((RadioButton)getView().findViewById(R.id.btn_profile3)).setText(ParameterTable.parameterTable.sProfileName[2]);
		// Aktives Profil
		switch(Config.getActiveProfile()) {
        case 0: 	
        	((RadioButton)getView().findViewById(R.id.btn_profile1)).setChecked(true);
			break;
        case 1: 
        	((RadioButton)getView().findViewById(R.id.btn_profile2)).setChecked(true);
			break;
        case 2: 
        	((RadioButton)getView().findViewById(R.id.btn_profile3)).setChecked(true);
			break;
		default: break;
        }
		// Segmented Controller Sichtbarkeit
		if(Config.rideControlConnState.getIntValue() != Constants.ERROR &&
		   Config.rideControlConnState.getIntValue() != Constants.CONNECTING &&
		   Config.rideControlMode.getIntValue() == Constants.AUTO) {
			getView().findViewById(R.id.segmented_control2).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.segmented_control2).setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateSystemMessageDisplay() {	
		// Starts as an empty grey message. A connected link in HARD, SOFT or AUTO mode, or a
		// disconnected link in a state other than ERROR or CONNECTING, therefore clears the label.
		String sMessage = "";
		// Colors are ARGB: 0xFF808080 is opaque grey and 0xFFFF0000 opaque red.
		int color = 0xFF808080;		
		// While connected, the message comes from the riding mode value. Otherwise it comes from
		// the connection state.
		if(RCProtocolTCP.get().isConnected()) {
			switch(Config.rideControlMode.getIntValue()) {
			case Constants.ERRORX:
			case Constants.ERROR:
				sMessage = getResources().getString(R.string.error);
				color = 0xFFFF0000;
				break;
        	case Constants.ERROR1: 
        		sMessage = getResources().getString(R.string.error_01);	
        		color = 0xFFFF0000;
        		break;
        	case Constants.ERROR2: 
        		sMessage = getResources().getString(R.string.error_02);
        		color = 0xFFFF0000;
				break;
        	case Constants.ERROR3: 
        		sMessage = getResources().getString(R.string.error_03);
        		color = 0xFFFF0000;
				break;
        	case Constants.ERROR4: 
        		sMessage = getResources().getString(R.string.error_04);
        		color = 0xFFFF0000;
				break;
        	case Constants.ERROR5: 
        		sMessage = getResources().getString(R.string.error_05);
        		color = 0xFFFF0000;
				break;
			case Constants.ERROR6: 
				sMessage = getResources().getString(R.string.error_06);
				color = 0xFFFF0000;
				break;
			case Constants.ERROR7: 
				sMessage = getResources().getString(R.string.error_07);
				color = 0xFFFF0000;
				break;
        	case Constants.HARD: 			
        	case Constants.SOFT: 			
        	case Constants.AUTO: 	break;
			// Any mode value not listed, such as one not yet received, shows the waiting text in
			// grey.
			default:
				sMessage = getResources().getString(R.string.waiting_for_irc);
				color = 0xFF808080;
				break;
        	}       		      				
		} else {
			if(Config.rideControlConnState.getIntValue() == Constants.ERROR) {
				sMessage = getResources().getString(R.string.not_connected);
				color = 0xFFFF0000;
			} else if(Config.rideControlConnState.getIntValue() == Constants.CONNECTING) {
				sMessage = getResources().getString(R.string.connecting);
				color = 0xFF808080;
			}
		}
		((TextView)getView().findViewById(R.id.lbl_system_message)).setText(sMessage);
		((TextView)getView().findViewById(R.id.lbl_system_message)).setTextColor(color);
	}
	
	/**
	 * Does nothing before onCreateView or after onDestroyView, when getView() is null, so observer
	 * and visibility callbacks can call it at any time.
	 */
	private void updateStartView() {
		if(getView() != null) {
			updateConnectionButton();
			updateModeSelectionSegmentedControl();
			updateProfileSelectionSegmentedControl();
			updateSystemMessageDisplay();
			// Redraws the root view after all four parts have been updated.
			getView().invalidate();
		}    	
    }
}
