package de.quarivik.ircridecontrol;

import java.util.Observable;
import java.util.Observer;

/**
 * Manages the calibration of the phone and the iRC.
 * When all four directions are calibrated and the system reports to be calibrated,
 * the calibration values are saved via <b>SaveCalibrationValues</b>.
 *
 */
public class Calibration implements Observer
{
	 /** 
	  * Progress and status of calibration procedure 
	  */
	 public enum CalState {
		 UNKNOWN,
		 NOT_CALIBRATED,
		 CALIBRATION_STARTED,
		 IPHONE_CALIBRATED_075,
		 IPHONE_CALIBRATED,
		 /** iRC calibration done, now request actual values from iRC */
		 ECU_CALIBRATED,
		 /** Requesting individual values of calibration */
		 REQUESTING,
		 CALIBRATED
	 };
	 
	 /** Static variable for singleton pattern */
	 private static Calibration calibration = null;

	 private int leftCounter = 0;	/* counts samples for the turn left values */
	 private int rightCounter = 0;	/* counts samples for the turn right values */
	 private int accelCounter = 0;	/* counts samples for the accelerate values */
	 private int decelCounter = 0;	/* counts samples for the decelerate values */
	 private boolean leftCalibrated = false;
	 private boolean rightCalibrated = false; 
	 private boolean accelCalibrated = false;
	 private boolean decelCalibrated = false;
	 
	 private float leftTurnX;			/* value is added during calibration */
	 private float leftTurnY; 			/* value is added during calibration */
	 private float leftTurnZ; 			/* value is added during calibration */
	 private float rightTurnX; 			/* value is added during calibration */
	 private float rightTurnY; 			/* value is added during calibration */
	 private float rightTurnZ; 			/* value is added during calibration */
	 private float accelX; 				/* value is added during calibration */
	 private float accelY; 				/* value is added during calibration */
	 private float accelZ; 				/* value is added during calibration */
	 private float decelX; 				/* value is added during calibration */
	 private float decelY; 				/* value is added during calibration */
	 private float decelZ; 				/* value is added during calibration */
	 
	 /** Parameter with current state of calibration procedure */
	 public static Parameter parCalProgress = new IntParameter(-1,"","",0,0,0,0,0);
	 /** Parameter signalling that a calibration sample was collected */
	 public static Parameter parCalDirectionProg = new IntParameter(-1,"","",0,0,0,0,0);
	 
	 private boolean testMode = false;
     private boolean calibrationInProgress = false;
     
     private Calibration()
     {        
    	
     }
    
     /**
	 * Return reference to singleton
	 * @return Singleton reference to Calibration class
	 */
	public static Calibration get()
	{
		if (null == calibration)
		{
			calibration = new Calibration(); 
		}
		
		return calibration;
    }

	// Averages the 100 summed samples and stores the normalized vector
 	private void finishCalibration(float X, float Y, float Z, Parameter parX, Parameter parY, Parameter parZ) 
	{
		// Divides by 100 because each direction sums exactly 100 samples before this is called.
		// For example, a summed Z of -981 averages to -9.81, which normalizes to (0, 0, -1).
		float tempX = X/Constants.NUMBER_OF_ACC_VALUES;
		float tempY = Y/Constants.NUMBER_OF_ACC_VALUES;
		float tempZ = Z/Constants.NUMBER_OF_ACC_VALUES;
		
		// The vector's length is used to scale the average to a unit vector. If all three sums are
		// zero, this is 0 and the results become NaN.
		double tempAbs = Math.sqrt(Math.pow(tempX,2) + Math.pow(tempY,2) + Math.pow(tempZ,2));
		
		parX.setFloatValue((float)(tempX / tempAbs));
		parY.setFloatValue((float)(tempY / tempAbs));
		parZ.setFloatValue((float)(tempZ / tempAbs));
	}
 
	// Notification when the phone direction changes
	@Override
	public void update(Observable observable, Object data) 
	{
		// Only changes of the phone direction parameter start a sample. The acceleration itself is
		// read from Measurements at that moment.
		if ( observable == PhoneAccelerometer.phoneDirection )
		{
			int direction = ((Parameter)observable).getIntValue();
			updateMeasurements(direction, Measurements.accelerationX.getFloatValue(), 
										  Measurements.accelerationY.getFloatValue(), 
										  Measurements.accelerationZ.getFloatValue() );
		}
	}
	
	/**
	 * Direction codes 10, 20, 30 and 40 select left, right, accelerate and decelerate. Any other
	 * code adds no sample but still runs the completion check below.
	 */
	private void updateMeasurements(int direction, float accelerationX, float accelerationY, float accelerationZ)
	{		
		if (direction == Constants.LEFT) 
		{
			if (!leftCalibrated) 
			{
				// A direction takes samples only until its counter reaches 100. After that it is
				// locked until initCalibration resets it.
				if (leftCounter < Constants.NUMBER_OF_ACC_VALUES)
				{
					leftTurnX += accelerationX;
					leftTurnY += accelerationY;
					leftTurnZ += accelerationZ;

					leftCounter++;
					
					// Signals each collected sample so observers can refresh the per-direction
					// progress display.
					parCalDirectionProg.setIntValue(1);
				}
				
				// This is checked after the increment so the 100th sample finishes the direction
				// in the same call.
				if (leftCounter == Constants.NUMBER_OF_ACC_VALUES)
				{
					finishCalibration(leftTurnX, leftTurnY, leftTurnZ, 
							          Measurements.leftTurnX, Measurements.leftTurnY, Measurements.leftTurnZ);
					leftCalibrated = true;
				}
			}
		} 
		else if (direction == Constants.RIGHT) 
		{
			if (!rightCalibrated) 
			{
				if (rightCounter < Constants.NUMBER_OF_ACC_VALUES)
				{
					rightTurnX += accelerationX;
					rightTurnY += accelerationY;
					rightTurnZ += accelerationZ;
					
					rightCounter++;
					
					parCalDirectionProg.setIntValue(1);
				}
				
				if (rightCounter == Constants.NUMBER_OF_ACC_VALUES)
				{
					finishCalibration(rightTurnX, rightTurnY, rightTurnZ, 
										Measurements.rightTurnX, Measurements.rightTurnY, Measurements.rightTurnZ);

					rightCalibrated = true;
				}
			}
		}
		else if (direction == Constants.SPEEDUP)
		{
			if (!accelCalibrated) 
			{
				if (accelCounter < Constants.NUMBER_OF_ACC_VALUES)
				{
					accelX += accelerationX;
					accelY += accelerationY;
					accelZ += accelerationZ;

					accelCounter++;
					
					parCalDirectionProg.setIntValue(1);
				} 
				
				if (accelCounter == Constants.NUMBER_OF_ACC_VALUES)
				{
					finishCalibration(accelX, accelY, accelZ, Measurements.accelX, Measurements.accelY, Measurements.accelZ);
					accelCalibrated = true;					
				}
			}
		}
		else if (direction == Constants.SPEEDDOWN) 
		{
			if (!decelCalibrated) 
			{
				if (decelCounter < Constants.NUMBER_OF_ACC_VALUES)
				{
					decelX += accelerationX;
					decelY += accelerationY;
					decelZ += accelerationZ;

					decelCounter++;
					
					parCalDirectionProg.setIntValue(1);
				}
				
				if (decelCounter == Constants.NUMBER_OF_ACC_VALUES)
				{
					finishCalibration(decelX, decelY, decelZ, 
								      Measurements.decelX, Measurements.decelY, Measurements.decelZ);
					
					decelCalibrated = true;
				}
			}
		}
		
		// if all calibration procedures are done stop here
		if (leftCalibrated && rightCalibrated && accelCalibrated && decelCalibrated
			&& !testMode) 
		{
			RCProtocolTCP.get().sendDirectionValues();
			
			// Saving and stopping wait for the system to report calibrated. Until then, collection
			// stays active.
			if ( Config.isSystemCalibrated() )			{
				Measurements.SaveCalibrationValues();
				stopCalibration();
				// Set after stopCalibration so observers see ECU_CALIBRATED with the calibration
				// already marked as not in progress.
				setProgress(CalState.ECU_CALIBRATED);
			}
		} 
					
	}
	
    /**
     * Clears all counters, flags and sums. Without this, a new run would keep adding to old sums
     * and skip directions that were already finished.
     */
    private void initCalibration()
    {
    	leftCounter = 0;
    	rightCounter = 0;
    	accelCounter = 0;
    	decelCounter = 0;
    	leftCalibrated = false;
    	rightCalibrated = false;
    	accelCalibrated = false;
    	decelCalibrated = false;
    	leftTurnX = leftTurnY = leftTurnZ = 0;
    	rightTurnX = rightTurnY = rightTurnZ = 0; 			
    	accelX = accelY = accelZ = 0; 				
    	decelX = decelY = decelZ = 0; 		
    	
    	// Resets the stored-values state to 0. A value of 0 makes the fragment fetch the
    	// calibration values again once the system is calibrated.
    	Measurements.calValuesState.setIntValue(0);        
    }
    
    /**
     * Run internal acceleration recalculation by using the internal 
     * Accelerometer of the phone and checking the Direction commands 
     */
    public void startCalibration()
    {
    	// The state is reset before the observer is registered, so the first notification counts
    	// from zero.
    	initCalibration();    
    	testMode = false;
                
        calibrationInProgress = true;

        setProgress(CalState.CALIBRATION_STARTED);
        
        PhoneAccelerometer.get().start();
        PhoneAccelerometer.phoneDirection.addObserver(this);
    }
    
    /**
     * Request the calibration status and stop the accelerometer in this phone 
     */
    public void stopCalibration()
    {
    	// Asks for the calibration status before detaching. The reply can then update the UI even
    	// though no further samples are taken.
    	RCProtocolTCP.get().requestCalibrationStatus();
    	
    	PhoneAccelerometer.phoneDirection.deleteObserver(this);
    	PhoneAccelerometer.get().stop();
        
        calibrationInProgress = false;
    }

    public void cancelCalibration()
    {
    	RCProtocolTCP.get().cancelAccCalibration();
    	
        stopCalibration();

    	setProgress(CalState.NOT_CALIBRATED);
    }

    public CalState getProgress()
    {
    	// The stored int is used as an index into CalState. Any value outside 0 to 7 throws
    	// ArrayIndexOutOfBoundsException.
    	return CalState.values()[parCalProgress.getIntValue()];
    }
    
    public void setProgress(CalState progress)
    {
        parCalProgress.setIntValue(progress.ordinal());
    }
    
    public boolean isInProgress()
    {
    	return calibrationInProgress;
    }
    
    public int getLeftCounter()
    {
    	return leftCounter;
    }
    
    public int getRightCounter()
    {
    	return rightCounter;
    }
    
    public int getAccelCounter()
    {
    	return accelCounter;
    }
    
    public int getDecelCounter()
    {
    	return decelCounter;
    }
    
    /**
     * In this test mode, all four calibration samples are not collected in the app
     * but they are loaded from test data to emulate the process 
     */
    public void testEcuCalibration()
    {
    	initCalibration();
    	// Test mode is set before samples are fed, so the completion step sends nothing, saves
    	// nothing and does not stop.
    	testMode = true;
    	
    	// Cancelling here detaches the accelerometer, so live samples cannot mix into the test
    	// sums. The progress is left at NOT_CALIBRATED.
    	cancelCalibration();
    	
    	// The test data must hold at least 400 rows of at least 3 values: rows 0 to 99 for left,
    	// 100 to 199 for right, 200 to 299 for accelerate and 300 to 399 for decelerate.
    	float ecu_cal_data[][] = CalTestData.getEcuTestData();
    	
    	for (int idx = 0; idx < 100; idx++)
    	{
    		updateMeasurements(Constants.LEFT,  ecu_cal_data[idx][0],   ecu_cal_data[idx][1],   ecu_cal_data[idx][2] );
    	}
    	for (int idx = 100; idx < 200; idx++)
    	{
    		updateMeasurements(Constants.RIGHT,  ecu_cal_data[idx][0],   ecu_cal_data[idx][1],   ecu_cal_data[idx][2] );
    	}
    	for (int idx = 200; idx < 300; idx++)
    	{
    		updateMeasurements(Constants.SPEEDUP,  ecu_cal_data[idx][0],   ecu_cal_data[idx][1],   ecu_cal_data[idx][2] );
    	}
    	for (int idx = 300; idx < 400; idx++)
    	{
    		updateMeasurements(Constants.SPEEDDOWN,  ecu_cal_data[idx][0],   ecu_cal_data[idx][1],   ecu_cal_data[idx][2] );
    	}
    }

}
