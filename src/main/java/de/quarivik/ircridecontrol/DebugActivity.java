/*
 * Implements a debug screen that keeps a rolling log of up to 1000 lines in a static list and
 * shows it in a scrolling text view while an instance is resumed. Its buttons run phone and ECU
 * calibration tests after a confirmation dialog and print the results. They also list parameter
 * descriptions, toggle TCP message dumping and start or stop a live phone calibration. During live
 * calibration the activity observes two observables on PhoneAccelerometer and logs when
 * calibration is done and which direction is detected. addLine is static: it stores each line and
 * redraws only when an instance is registered in activityView.
 */
package de.quarivik.ircridecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class DebugActivity extends Activity implements Observer {

  /**
   * Shared by all instances; copy-on-write lets setText iterate a snapshot on the UI thread while
   * addLine appends from other threads.
   */
  private static CopyOnWriteArrayList<String> messages = new CopyOnWriteArrayList<String>();
  /**
   * Set in onResume and cleared in onPause; when null, addLine only stores lines and nothing is
   * redrawn.
   */
  private static DebugActivity activityView = null;
  /**
   * Static so the checkbox state outlives the activity; onResume copies it back into the checkbox
   * of the new instance.
   */
  private static boolean debugModeActive = false;
  /**
   * Exposed through debugTcpMessages() and flipped by the dump button.
   */
  private static boolean debugTcpMsg = false;
  /**
   * Per instance; decides whether the calibration button starts or stops calibration.
   */
  private boolean calibrationRunning = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);

    // Show the Up button in the action bar.
    setupActionBar();

    // Debug mode
    CheckBox debugModeCb = (CheckBox) findViewById(R.id.cb_debug_mode);
    debugModeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        DebugActivity.debugModeActive = isChecked;
      }
    });

    // Phone Calibration test
    Button testPhoneBtn = (Button) findViewById(R.id.btn_test_phone_calib);
    testPhoneBtn.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
        alertDialogBuilder.setMessage(R.string.perform_phone_calibration_test)
            .setCancelable(false)
            .setPositiveButton(R.string.answer_yes,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  addLine("\nStarting phone calibration test...");
                  float[] resultVector;
                  // Elements 0, 1 and 2 are printed as the X, Y and Z offsets, so the returned
                  // array must hold at least three values.
                  resultVector = PhoneAccelerometer.get().testPhoneCalibration();

                  addLine("Resulting phone offsets:");
                  addLine("  OffsetX: " + resultVector[0]);
                  addLine("  OffsetY: " + resultVector[1]);
                  addLine("  OffsetZ: " + resultVector[2]);
                  addLine("Test finished!");
                }
            })
            .setNegativeButton(R.string.answer_no,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                  dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
      }

    }
   );


   // ECU calibration test
   Button testEcuBtn = (Button) findViewById(R.id.btn_test_ecu_calib);
   testEcuBtn.setOnClickListener(new View.OnClickListener() {

     public void onClick(View v) {
       AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
       alertDialogBuilder.setMessage(R.string.perform_ecu_calibration_test)
           .setCancelable(false)
           .setPositiveButton(R.string.answer_yes,
             new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 addLine("\nStarting ECU calibration test...");
                 // The test runs first, and the Measurements values printed below are whatever
                 // they hold after it returns.
                 Calibration.get().testEcuCalibration();
                 addLine("Results: ");
                 addLine("  leftTurnX:  " + Measurements.leftTurnX.getFloatValue());
                 addLine("  leftTurnY:  " + Measurements.leftTurnY.getFloatValue());
                 addLine("  leftTurnZ:  " + Measurements.leftTurnZ.getFloatValue());
                 addLine("  rightTurnX: " + Measurements.rightTurnX.getFloatValue());
                 addLine("  rightTurnY: " + Measurements.rightTurnY.getFloatValue());
                 addLine("  rightTurnZ: " + Measurements.rightTurnZ.getFloatValue());
                 addLine("  accelX:     " + Measurements.accelX.getFloatValue());
                 addLine("  accelY:     " + Measurements.accelY.getFloatValue());
                 addLine("  accelZ:     " + Measurements.accelZ.getFloatValue());
                 addLine("  decelX:     " + Measurements.decelX.getFloatValue());
                 addLine("  decelY:     " + Measurements.decelY.getFloatValue());
                 addLine("  decelZ:     " + Measurements.decelZ.getFloatValue());
                 addLine("Test finished!");
               }
           })
           .setNegativeButton(R.string.answer_no,
             new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int id) {
                 dialog.dismiss();
               }
           });

           AlertDialog alertDialog = alertDialogBuilder.create();
           alertDialog.show();
     }

   }
  );


  // Start Real Calibration
  Button realCalibBtn = (Button) findViewById(R.id.btn_real_calibration);
  realCalibBtn.setOnClickListener(new View.OnClickListener() {

    public void onClick(View v) {
      // The same button both starts and stops calibration; its label is switched in
      // startCalibration and stopCalibration.
      if(calibrationRunning)
      {
        stopCalibration();
      }
      else
      {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
        alertDialogBuilder.setTitle(R.string.select_phone_orientation_title)
           .setCancelable(true)
           .setNegativeButton(R.string.answer_cancel,
               new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,int id) {
                   dialog.dismiss();
                 }
          })
          .setItems(getResources().getStringArray(R.array.select_phone_orientation_array),
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // which is the index of the chosen entry in the orientation array: 0 sets UPRIGHT
              // and 1 sets FLAT. Any other index closes the dialog without starting calibration,
              // so new array entries need a case here.
              switch(which) {
                case 0: PhoneAccelerometer.get().setOrientation(Constants.UPRIGHT);break;
                case 1: PhoneAccelerometer.get().setOrientation(Constants.FLAT);break;
                default: dialog.dismiss(); return;
              }
              startCalibration();
              dialog.dismiss();
            }
          });

          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
      }
    }

  });

  // Show all params
  Button showParamsBtn = (Button) findViewById(R.id.btn_show_params);
  showParamsBtn.setOnClickListener(new View.OnClickListener() {

    public void onClick(View v) {
      addLine("\nParameter table:");
      // Prints one description line per parameter, in table order.
      for (Parameter param : ParameterTable.parameterTable.parameters) {
        addLine(param.getDescription());
      }
    }
  });

  
  // Dump TCP Messages
  Button dumpTcpMsgBtn = (Button) findViewById(R.id.btn_dump_tcp);
  dumpTcpMsgBtn.setOnClickListener(new View.OnClickListener() {

    public void onClick(View v) {
      // Flips the flag and swaps the label so the button names the next action.
      if(debugTcpMsg) {
        debugTcpMsg = false;
        ((Button)v).setText(R.string.dump_tcp); 
      } else {
        debugTcpMsg = true;
        ((Button)v).setText(R.string.stop_dump_tcp);
      }
    }
  });

  // Keep the screen on
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
}


  @Override
  protected void onResume() {
    super.onResume();
    // Registering before redrawing means later addLine calls update this instance; the full redraw
    // shows lines stored while it was paused.
    activityView = this;
    setText();
    scrollToBottom();
    CheckBox debugModeCb = (CheckBox) findViewById(R.id.cb_debug_mode);
    // The flag is static, so a new instance's checkbox would otherwise show the layout default.
    debugModeCb.setChecked(DebugActivity.isDebugModeActive());
  }
  
  @Override
  protected void onPause() {
    // Cleared first so the stop message is stored but not drawn on a paused view; stopCalibration
    // runs even when no calibration is active, so each pause logs "Phone calibration stopped!".
    activityView = null;
    stopCalibration();
    super.onPause();
  }

  private void setupActionBar() {
    getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void startCalibration()
  {
    Button realCalibBtn = (Button) findViewById(R.id.btn_real_calibration);
    realCalibBtn.setText(R.string.stop_real_calibration);

    // Observers are added before start() so notifications sent once the accelerometer starts reach
    // update().
    PhoneAccelerometer.phoneDirection.addObserver(this);
    PhoneAccelerometer.phoneCalibrationDone.addObserver(this);
    addLine("Starting phone calibration! Don't move the phone!");
    PhoneAccelerometer.get().start();

    calibrationRunning = true;
  }


  private void stopCalibration()
  {
    Button realCalibBtn = (Button) findViewById(R.id.btn_real_calibration);
    realCalibBtn.setText(R.string.start_real_calibration);

    // deleteObserver does nothing for an observer that was never added, which lets onPause call
    // this unconditionally.
    PhoneAccelerometer.phoneDirection.deleteObserver(this);
    PhoneAccelerometer.phoneCalibrationDone.deleteObserver(this);
    PhoneAccelerometer.get().stop();
    addLine("Phone calibration stopped!");

    calibrationRunning = false;
  }


  @Override
  public void onBackPressed() {
    // Both the back key and the Up button clear this flag before leaving.
    FirstView.fromHomeScreen = false;
    super.onBackPressed();    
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

  public static void addLine(String s)
  {
    // Caps the log at 1000 lines: at size 1000 the oldest is removed (999) and the new line brings
    // it back to 1000.
    if( messages.size() == 1000 ) {
      messages.remove(0);
    }
    // A newline is stored with each line so setText can append entries directly.
    messages.add(s + "\n");

    if( activityView != null ) {
      activityView.setText();
      activityView.scrollToBottom();
    }
  }


  public static boolean isDebugModeActive()
  {
    return debugModeActive;
  }
  
  public static boolean debugTcpMessages()
  {
    return debugTcpMsg;
  }
  

  private void setText()
  {
    // Runs on the UI thread because addLine may be called from other threads. It rebuilds the
    // whole text each time, so the cost grows with the log, up to 1000 lines.
    runOnUiThread(new Runnable() {
      public void run() {
        TextView tv = (TextView) findViewById(R.id.tv_debug_output);
        tv.setText("");
        for (String line : messages) {
          tv.append(line);
        }
      }
    });
  }

  private void scrollToBottom()
  {
    final ScrollView scrollView = (ScrollView) findViewById(R.id.scroller);
    final TextView textView = (TextView) findViewById(R.id.tv_debug_output);

    runOnUiThread(new Runnable() {
      public void run() {
        // Posting defers the scroll until the view has laid out the new text, so getBottom
        // includes the appended lines.
        scrollView.post(new Runnable() {
          public void run() {
                  scrollView.smoothScrollTo(0, textView.getBottom());
          }
        });
      }
    });
  }

  @Override
  public void update(Observable observable, Object object)
  {

    // Compares by identity to tell which of the two observed objects fired.
    if (observable == PhoneAccelerometer.phoneCalibrationDone) {
      addLine("Phone calibration done! Move the phone!");      
    } else if (observable == PhoneAccelerometer.phoneDirection) {
      // Reads the direction from the observable itself instead of the update argument; values
      // other than the four directions are ignored.
      switch(PhoneAccelerometer.phoneDirection.getIntValue()) {
      case Constants.LEFT:addLine("Left");break;
      case Constants.RIGHT:addLine("Right");break;
      case Constants.SPEEDUP:addLine("Speedup");break;
      case Constants.SPEEDDOWN:addLine("Speeddown");break;
      default:
        break;
      }

    }
  }
}
