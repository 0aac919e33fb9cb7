/*
 * Owns the single table of every parameter the app defines. Init builds it from a fixed list and
 * then overwrites the values with those persisted in shared preferences. Other classes look
 * entries up by numeric id through getParameter, which is why Measurements.Init has to run after
 * Init. The table also keeps three editable profile names, loaded with defaults in Init and
 * written back by saveProfileNames.
 */
package de.quarivik.ircridecontrol;

import android.content.Context;

public class ParameterTable 
{
	/**
	 * Null until Init runs; getParameter and loadParamValuesFromPrefs use it without a check.
	 */
	public Parameter[] parameters;
	/**
	 * Three slots, read and written at indexes 0 to 2 under the keys profile_name1 to
	 * profile_name3.
	 */
	public String[] sProfileName = new String[3];

	/**
	 * Created eagerly when the class loads. The private constructor leaves the table empty until
	 * Init supplies a Context for the localized names.
	 */
	public static ParameterTable parameterTable = new ParameterTable();
	
	private ParameterTable() {}
	
	public void Init(Context context)
	{
		// Columns follow the header: id, name, unit, starting value, min, max, default and change
		// step. Ids are grouped by range: the 100s hold modes and states, and 200 to 224 are three
		// blocks of five settings that share names and units and differ only in defaults. The 300s
		// hold live and calibration acceleration values, the 500s hold light buttons, and 5000 is
		// an internal signal. Ids must stay unique, because getParameter returns the first match.
		parameters = new Parameter[]
		{
			//                ID    NAME                                       UNIT   VALUE MIN MAX DEFAULT CHANGE INTERVAL
			new IntParameter  (100, "Phone Mode",                              "",       0,  0, 30,  0,    0),
			new IntParameter  (101, "Ride Control Mode",                       "",       0,-11, 30,  0,    0),
			new IntParameter  (102, "Ride Control State",                      "",       0,-11, 30,  0,    0),
			new IntParameter  (103, "Ride Control Calibration State",          "",       0,-11, 30,  Calibration.CalState.NOT_CALIBRATED.ordinal(), 0),
			new IntParameter  (104, "Ride Control Connection State",           "",       0,  0,  2,  0,    0),
			new IntParameter  (105, "Active Profile",                          "",       0,  0,  2,  0,    0), 			
			
			new FloatParameter(200, context.getResources().getString(R.string.longitudinal_assist_value), "m/s^2",  0, 0, 5, 2.3f, 0.1f),
			new FloatParameter(201, context.getResources().getString(R.string.lateral_assist_value),      "m/s^2",  0, 0, 5, 2.5f, 0.1f),
			new FloatParameter(202, context.getResources().getString(R.string.assist_time),                "s",      0, 0, 5, 0.5f, 0.1f),
			new IntParameter  (203, context.getResources().getString(R.string.tolerance),                  "\u00B0", 0, 0,90, 65,   1   ),
			new IntParameter  (204, context.getResources().getString(R.string.sensitivity),                "Hz",     0, 1, 5,  2,   1   ), 
			new FloatParameter(210, context.getResources().getString(R.string.longitudinal_assist_value), "m/s^2",  0, 0, 5, 1.4f, 0.1f),
			new FloatParameter(211, context.getResources().getString(R.string.lateral_assist_value),      "m/s^2",  0, 0, 5, 1.6f, 0.1f),
			new FloatParameter(212, context.getResources().getString(R.string.assist_time),                "s",      0, 0, 5, 1.0f, 0.1f),
			new IntParameter  (213, context.getResources().getString(R.string.tolerance),                  "\u00B0", 0, 0,90, 50,   1   ),
			new IntParameter  (214, context.getResources().getString(R.string.sensitivity),                "Hz",     0, 1, 5,  4,   1   ), 
			new FloatParameter(220, context.getResources().getString(R.string.longitudinal_assist_value), "m/s^2",  0, 0, 5, 0.7f, 0.1f),
			new FloatParameter(221, context.getResources().getString(R.string.lateral_assist_value),      "m/s^2",  0, 0, 5, 0.7f, 0.1f),
			new FloatParameter(222, context.getResources().getString(R.string.assist_time),                "s",      0, 0, 5, 2.5f, 0.1f),
			new IntParameter  (223, context.getResources().getString(R.string.tolerance),                  "\u00B0", 0, 0,90, 45,   1   ),
			new IntParameter  (224, context.getResources().getString(R.string.sensitivity),                "Hz",     0, 1, 5,  5,   1   ), 
		
			new FloatParameter(300, "Acceleration value sum",                          "",       0,  0, 5,   0.0f,  0.0f),		
			new FloatParameter(301, "Acceleration value X",                            "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(302, "Acceleration value Y",                            "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(303, "Acceleration value Z",                            "",       0,  0,255,  0.0f,  0.0f),
			new IntParameter  (304, "Acceleration direction",                          "",       0,  0, 40,  0,     0   ),
			
			new FloatParameter(310, "Measurement left turn X",                         "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(311, "Measurement left turn Y",                         "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(312, "Measurement left turn Z",                         "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(313, "Measurement right turn X",                        "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(314, "Measurement right turn Y",                        "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(315, "Measurement right turn Z",                        "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(316, "Measurement acceleration X",                      "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(317, "Measurement acceleration Y",                      "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(318, "Measurement acceleration Z",                      "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(319, "Measurement decelaration X",                      "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(320, "Measurement decelaration Y",                      "",       0,  0,255,  0.0f,  0.0f),		
			new FloatParameter(321, "Measurement decelaration Z",                      "",       0,  0,255,  0.0f,  0.0f),		
			new IntParameter  (350, "State calibration values",                        "",       0,  0,  1,  0,     0),
			
			new IntParameter  (500, "Light button comfort+",                          "",       0,  0,  3,  0,     1), 
			new IntParameter  (501, "Light button auto",                              "",       0,  0,  3,  1,     1), 
			new IntParameter  (502, "Light button sport+",                            "",       0,  0,  3,  3,     1), 
			
			new IntParameter  (5000, "Internal measurement signal",                            "",       0,  0,  1,  0,     0)	
		};
		
		// load stored parameters
		loadParamValuesFromPrefs();
		
		// load profile names
		sProfileName[0] = MyApplication.getMySharedPreferences().getString("profile_name1", "Comfort");
		sProfileName[1] = MyApplication.getMySharedPreferences().getString("profile_name2", "Normal");
		sProfileName[2] = MyApplication.getMySharedPreferences().getString("profile_name3", "Sport");
	}
	
	/**
	 * Calls resetParameterToStored on each entry. For IntParameter entries this yields the stored
	 * "param_<id>" value or, if there is none, the default, so the starting-value column is
	 * overwritten. Each reset also notifies that entry's observers.
	 */
	public void loadParamValuesFromPrefs()
	{
		for (int i=0; i < parameters.length; i++)
		{
			parameters[i].resetParameterToStored();
		}		
	}
	
	/**
	 * Linear scan that returns the first entry with a matching id, or null when none matches. For
	 * example, 304 yields the acceleration direction entry, while -1 yields null because no table
	 * entry uses it.
	 */
	public Parameter getParameter(int parId)
	{
		Parameter ret = null;
		
		for (int i=0; i < parameters.length; i++)
		{
			if (parameters[i].getParameterId() == parId)
			{
				ret = parameters[i];
				break;
			}
		}
		
		return ret;
	}

	public void saveProfileNames()
	{
		// Each name gets its own editor and a synchronous commit, so the three writes are separate
		// and each one finishes before the next starts.
		MyApplication.getMySharedPreferences().edit().putString("profile_name1", sProfileName[0]).commit();
		MyApplication.getMySharedPreferences().edit().putString("profile_name2", sProfileName[1]).commit();
		MyApplication.getMySharedPreferences().edit().putString("profile_name3", sProfileName[2]).commit();
	}
}
