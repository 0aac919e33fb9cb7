/*
 * Binds named static handles to the acceleration and calibration entries of the shared parameter
 * table, and keeps rolling windows of recent acceleration magnitudes. Init must run after
 * ParameterTable.Init, because it resolves the handles by id and fills each window with
 * NUMBER_OF_MEAS_VALUES zeros. Each RecordMeasurements call then shifts one new sample into the
 * windows and raises newMeasurementsAvailable so observers can react. Before the system is
 * calibrated, only the combined window is updated. Afterwards, the magnitude goes to the lateral
 * or the longitudinal window according to the reported direction.
 */
package de.quarivik.ircridecontrol;

import java.util.ArrayList;

public class Measurements 
{
	// parameters
	public static Parameter accelerationSum;
	public static Parameter accelerationX;
	public static Parameter accelerationY;
	public static Parameter accelerationZ;
	public static Parameter accelDirection;
	public static Parameter leftTurnX;
	public static Parameter leftTurnY;
	public static Parameter leftTurnZ;
	public static Parameter rightTurnX;
	public static Parameter rightTurnY;
	public static Parameter rightTurnZ;
	public static Parameter accelX;
	public static Parameter accelY;
	public static Parameter accelZ;
	public static Parameter decelX;
	public static Parameter decelY;
	public static Parameter decelZ;
	public static Parameter calValuesState;
	
	/**
	 * After Init each window keeps a fixed length, because RecordMeasurements drops index 0, the
	 * oldest sample, before appending.
	 */
	public static ArrayList<Float> accMeasurements = new ArrayList<Float>(Constants.NUMBER_OF_MEAS_VALUES);
	public static ArrayList<Float> accLatMeasurements = new ArrayList<Float>(Constants.NUMBER_OF_MEAS_VALUES);
	public static ArrayList<Float> accLongMeasurements = new ArrayList<Float>(Constants.NUMBER_OF_MEAS_VALUES);
	
	/**
	 * Id -1 keeps this flag out of the parameter table; it serves only as an Observable trigger.
	 */
	public static Parameter newMeasurementsAvailable = new IntParameter(-1, "", "", 0, 0, 0, 0, 0);
	
	
	
	public static void Init()
	{
		// getParameter returns null for an id that is not in the table, so these handles depend on
		// the ids below existing there.
		accelerationSum = ParameterTable.parameterTable.getParameter(300);
		accelerationX = ParameterTable.parameterTable.getParameter(301);
		accelerationY = ParameterTable.parameterTable.getParameter(302);
		accelerationZ = ParameterTable.parameterTable.getParameter(303);
		accelDirection = ParameterTable.parameterTable.getParameter(304);
		leftTurnX = ParameterTable.parameterTable.getParameter(310);
		leftTurnY = ParameterTable.parameterTable.getParameter(311);
		leftTurnZ = ParameterTable.parameterTable.getParameter(312);
		rightTurnX = ParameterTable.parameterTable.getParameter(313);
		rightTurnY = ParameterTable.parameterTable.getParameter(314);
		rightTurnZ = ParameterTable.parameterTable.getParameter(315);
		accelX = ParameterTable.parameterTable.getParameter(316);
		accelY = ParameterTable.parameterTable.getParameter(317);
		accelZ = ParameterTable.parameterTable.getParameter(318);
		decelX = ParameterTable.parameterTable.getParameter(319);
		decelY = ParameterTable.parameterTable.getParameter(320);
		decelZ = ParameterTable.parameterTable.getParameter(321);
		calValuesState = ParameterTable.parameterTable.getParameter(350);
		
		for (int i = 0; i < Constants.NUMBER_OF_MEAS_VALUES; i++)
		{
			accMeasurements.add(0.0f);
			accLatMeasurements.add(0.0f);
			accLongMeasurements.add(0.0f);
		}
	}
	
	
	/**
	 * Persists only the twelve turn, acceleration and deceleration components plus the
	 * ride-control calibration state; the live acceleration values, accelDirection and
	 * calValuesState are not written.
	 */
	public static void SaveCalibrationValues()
	{
		leftTurnX.saveParameter();
		leftTurnY.saveParameter();
		leftTurnZ.saveParameter();
		rightTurnX.saveParameter();
		rightTurnY.saveParameter();
		rightTurnZ.saveParameter();
		accelX.saveParameter();
		accelY.saveParameter();
		accelZ.saveParameter();
		decelX.saveParameter();
		decelY.saveParameter();
		decelZ.saveParameter();
		
		Config.rideControlCalState.saveParameter();
	}
	
	public static void RecordMeasurements()
	{
		if (!Config.isSystemCalibrated())
		{
			// Removing index 0 from an empty list throws, so Init must have filled the windows
			// first.
			accMeasurements.remove(0);
			accMeasurements.add(accelerationSum.getFloatValue());
		}
		else
		{
			// Both windows get exactly one entry per call, so they stay the same length and
			// aligned in time; the window that does not match the direction gets 0.
			accLatMeasurements.remove(0);
			accLongMeasurements.remove(0);
			
			// directions 10/20 are lateral, 30/40 are longitudinal
			if ((accelDirection.getIntValue() == Constants.LEFT) || (accelDirection.getIntValue() == Constants.RIGHT))
			{
				accLatMeasurements.add(accelerationSum.getFloatValue());
				accLongMeasurements.add(0.0f);
			}
			else if ((accelDirection.getIntValue() == Constants.SPEEDUP) || (accelDirection.getIntValue() == Constants.SPEEDDOWN))
			{
				accLatMeasurements.add(0.0f);
				accLongMeasurements.add(accelerationSum.getFloatValue());

			}
			else
			{
				accLatMeasurements.add(0.0f);
				accLongMeasurements.add(0.0f);
			}
		}
		
		// The value is always 1, but setIntValue marks the parameter changed each time, so
		// observers are notified on every call even though the value stays the same.
		newMeasurementsAvailable.setIntValue(1);
	}
}
