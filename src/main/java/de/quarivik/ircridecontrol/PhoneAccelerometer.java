/*
 * Reads the phone accelerometer and turns its samples into a calibrated direction of the phone's
 * acceleration. start resets the state and registers for samples every 10 ms. Each event is scaled
 * to units of g and smoothed by a 32-tap FIR filter. The first PHONE_OFFSET_MAX samples are used
 * to learn a resting offset; later samples are offset-corrected and normalized to a unit vector.
 * Once the offset is known, two axes chosen by orientation are tested against a tolerance to set
 * phoneDirection, and calibration progress is reported to Calibration and phoneCalibrationDone.
 */
package de.quarivik.ircridecontrol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class PhoneAccelerometer implements SensorEventListener
{
	public class Coordinate
	{
		public float x;
		public float y;
		public float z;
		
		public Coordinate(float x, float y, float z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private static PhoneAccelerometer accelerometer = null;
	private SensorManager m_sensorManager;
	/**
	 * Chooses which axes onSensorChanged tests; with any value other than UPRIGHT or FLAT both
	 * test values stay 0, so no direction is set.
	 */
	private int m_orientation = Constants.FLAT;
	private float m_offsetX;
	private float m_offsetY;
	private float m_offsetZ;
	/**
	 * Counts 0 to PHONE_OFFSET_MAX while offsets are summed. It is bumped once more to
	 * PHONE_OFFSET_MAX + 1 when the sums become averages and stays there, so a value above
	 * PHONE_OFFSET_MAX means the offset is known.
	 */
	private int m_offsetCounter = 0;
	/**
	 * Filter histories, with the newest sample at index 0 and at most 32 entries.
	 * resetCalibrationValues creates them, so start or testPhoneCalibration must run before
	 * filterValues.
	 */
	private ArrayList<Float> m_filterX;
	private ArrayList<Float> m_filterY;
	private ArrayList<Float> m_filterZ;
	
	public static final int PHONE_OFFSET_MAX = 2000;
	/**
	 * Id -1 keeps these observable flags out of the parameter table.
	 */
	public static Parameter phoneDirection = new IntParameter(-1, "Phone direction", "", 0, 0, 0, 0, 0);
	public static Parameter phoneCalibrationDone = new IntParameter(-1, "Phone calibration done", "", 0, 0, 0, 0, 0);
	
	// FIR filter coefficients, 32 taps
	private final float filterCoeff[] = 
		{-9.0f, -5.0f, -1.0f, 4.0f, 11.0f, 18.0f, 25.0f, 33.0f, 40.0f, 47.0f, 
		  54.0f, 60.0f, 64.0f, 68.0f,70.0f, 70.0f, 70.0f, 68.0f, 64.0f, 60.0f, 
		  54.0f, 47.0f, 40.0f, 33.0f, 25.0f, 18.0f, 11.0f, 4.0f, -1.0f, -5.0f, 
		  -9.0f, -12.0f};
	
	private final float ACC_CALIBRATION_TOLERANCE = 0.07f;
	
	private PhoneAccelerometer()
	{
		m_sensorManager = (SensorManager) MyApplication.getMyApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * Lazily creates one shared instance; the constructor fetches the SensorManager from the
	 * application context.
	 */
	static public PhoneAccelerometer get()
	{
		if (accelerometer == null)
		{
			accelerometer = new PhoneAccelerometer();
		}
		
		return accelerometer;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// Divides in place, changing the event's own array, to give units of g with the sign
		// inverted.
		event.values[0] /= -SensorManager.GRAVITY_EARTH;
		event.values[1] /= -SensorManager.GRAVITY_EARTH;
		event.values[2] /= -SensorManager.GRAVITY_EARTH;
		
		Coordinate c = new Coordinate(event.values[0], event.values[1], event.values[2]);
		
		// filter values
		c = filterValues(c);
		
		// remove offset
		c = removeOffset(c);
		
		// normalize values
		c = getNormalizedValues(c);
		
		// if offset removal is finished
		if (m_offsetCounter > PHONE_OFFSET_MAX)
		{
			float dir1 = 0.0f;
			float dir2 = 0.0f;
			
			if (m_orientation == Constants.UPRIGHT)
			{
				dir1 = c.x;
				dir2 = c.z;
			}
			else if (m_orientation == Constants.FLAT)
			{
				dir1 = c.x;
				dir2 = c.y;
			}

			// With a tolerance of 0.07, a match needs one axis at magnitude 0.93 or more and the
			// other within ±0.07. For example, dir1 0.95 and dir2 0.02 give LEFT, while 0.5 and
			// 0.5 match nothing and leave the previous direction in place.
			if ((dir1 >= (1-ACC_CALIBRATION_TOLERANCE)) && (dir2 <= ACC_CALIBRATION_TOLERANCE) && (dir2 >= -ACC_CALIBRATION_TOLERANCE))
				phoneDirection.setIntValue(Constants.LEFT);
			else if ((dir1 <= -(1 -ACC_CALIBRATION_TOLERANCE)) && (dir2 <= ACC_CALIBRATION_TOLERANCE) && (dir2 >= -ACC_CALIBRATION_TOLERANCE))
				phoneDirection.setIntValue(Constants.RIGHT);
			else if ((dir2 >= (1-ACC_CALIBRATION_TOLERANCE)) && (dir1 <= ACC_CALIBRATION_TOLERANCE) && (dir1 >= -ACC_CALIBRATION_TOLERANCE))
				phoneDirection.setIntValue(Constants.SPEEDDOWN);
			else if ((dir2 <= -(1-ACC_CALIBRATION_TOLERANCE)) && (dir1 <= ACC_CALIBRATION_TOLERANCE) && (dir1 >= -ACC_CALIBRATION_TOLERANCE))
				phoneDirection.setIntValue(Constants.SPEEDUP);
		}
	}

	/**
	 * The sample i steps back is weighted by filterCoeff[i]. The coefficients sum to 1016, so
	 * dividing by 1024 gives a gain of about 0.99 once the history is full. During the first 31
	 * calls fewer terms are summed, so the output is smaller.
	 */
	public Coordinate filterValues(Coordinate cor)
	{
		if (m_filterX.size() == 32)
		{
			m_filterX.remove(31);
			m_filterY.remove(31);
			m_filterZ.remove(31);
		}
		
		m_filterX.add(0, cor.x);
		m_filterY.add(0, cor.y);
		m_filterZ.add(0, cor.z);
		
		float filterX = 0;
		float filterY = 0;
		float filterZ = 0;
		
		for (int i=0; i<m_filterX.size(); i++)
		{
			filterX += m_filterX.get(i) * filterCoeff[i];
			filterY += m_filterY.get(i) * filterCoeff[i];
			filterZ += m_filterZ.get(i) * filterCoeff[i];
		}
		
		// scale down by 1024
		filterX /= 1024.0;
		filterY /= 1024.0;
		filterZ /= 1024.0;
		
		return new Coordinate(filterX, filterY, filterZ);
	}
	
	/**
	 * Works in three phases set by the counter. Below PHONE_OFFSET_MAX it adds the sample to
	 * running sums and returns a zero vector. At exactly PHONE_OFFSET_MAX it turns the sums into
	 * averages, reports completion and still returns zero. Above it, it returns the sample minus
	 * the averages.
	 */
	public Coordinate removeOffset(Coordinate cor)
	{
		float retX = 0.0f;
		float retY = 0.0f;
		float retZ = 0.0f;
		
		if (m_offsetCounter < PHONE_OFFSET_MAX)
		{
			m_offsetX += cor.x;
			m_offsetY += cor.y;
			m_offsetZ += cor.z;
			m_offsetCounter++;
			
			// set intermediate state
			if (m_offsetCounter == PHONE_OFFSET_MAX*0.75f)
				Calibration.get().setProgress(Calibration.CalState.IPHONE_CALIBRATED_075);
		}
		else if (m_offsetCounter == PHONE_OFFSET_MAX)
		{
			m_offsetX = m_offsetX / PHONE_OFFSET_MAX;
			m_offsetY = m_offsetY / PHONE_OFFSET_MAX;
			m_offsetZ = m_offsetZ / PHONE_OFFSET_MAX;
			m_offsetCounter++;
			
			// set final state
			Calibration.get().setProgress(Calibration.CalState.IPHONE_CALIBRATED);
			phoneCalibrationDone.setIntValue(1);
		}
		else
		{
			retX = cor.x - m_offsetX;
			retY = cor.y - m_offsetY;
			retZ = cor.z - m_offsetZ;
		}
		
		return new Coordinate(retX, retY, retZ);
	}
	
	public Coordinate getNormalizedValues(Coordinate cor)
	{
		// Divides by the Euclidean length, so (3, 0, 4) becomes (0.6, 0, 0.8).
		float sumAbs = (float)Math.sqrt(Math.pow(cor.x, 2) + Math.pow(cor.y, 2) + Math.pow(cor.z, 2));
		
		return new Coordinate(cor.x / sumAbs, cor.y / sumAbs, cor.z / sumAbs);		
	}
	
	public int getOrientation()
	{
		return m_orientation;
	}
	
	public void setOrientation(int orientation)
	{
		m_orientation = orientation;		
	}

	public void start()
	{
		// Resetting first clears the offset and the filter history, so every start recalibrates.
		// The 10000 µs period requests about 100 samples per second, so at that rate the
		// 2000-sample offset phase lasts roughly 20 s.
		resetCalibrationValues();

		// sampling period in microseconds
		m_sensorManager.registerListener(this,
				m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				10000);
	}
	
	public void stop()
	{
		m_sensorManager.unregisterListener(this);
	}	
	
	public int getOffsetCounter()
	{
		return m_offsetCounter;
	}
	
	private void resetCalibrationValues()
	{
		m_offsetCounter = 0;

		m_offsetX = 0;
		m_offsetY = 0;
		m_offsetZ = 0;

		m_filterX = new ArrayList<Float>();
		m_filterY = new ArrayList<Float>();
		m_filterZ = new ArrayList<Float>();
	}

	/**
	 * Feeds PHONE_OFFSET_MAX recorded samples through the filter and offset stages without using
	 * the sensor. After exactly 2000 calls the counter is 2000 and the averaging branch has not
	 * run yet, so the offset fields still hold sums and dividing them here gives the means. The
	 * 1500th sample still reports intermediate progress to Calibration.
	 */
	public float[] testPhoneCalibration()
	{
		resetCalibrationValues();

		float[][] phone_cal_data = CalTestData.getPhoneCalData();
		
		for (int i=0; i < PHONE_OFFSET_MAX; i++)
		{
			Coordinate c = new Coordinate(phone_cal_data[i][0], phone_cal_data[i][1], phone_cal_data[i][2]);
			c = filterValues(c);
			removeOffset(c);
		}
		
		float[] retVal = {m_offsetX / PHONE_OFFSET_MAX, m_offsetY / PHONE_OFFSET_MAX, m_offsetZ / PHONE_OFFSET_MAX};
		
		return retVal;
	}
}
