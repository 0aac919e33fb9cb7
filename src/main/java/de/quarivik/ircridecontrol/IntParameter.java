/*
 * Holds one integer setting or reading and serves it through both the int and float views of
 * Parameter, widening it to float on reads and truncating it on float writes. Every setter marks
 * the Observable changed and notifies observers, so anything watching the parameter reacts to each
 * write. The value is persisted in shared preferences under the key "param_" plus the id, and
 * resetParameterToStored reads that key back, falling back to the default.
 */
package de.quarivik.ircridecontrol;

public class IntParameter extends Parameter
{
	private int mParamId;
	private String mName;
	private String mUnit;
	private int mVal;
	private int mMin;
	private int mMax;
	private int mDef;
	private int mChangeInterval;
	
	public IntParameter(int paramId, String name, String unit, int value, int min, int max, int def, int change) 
	{
		super();
		
		mParamId = paramId;
		mName = name;
		mUnit = unit;
		mVal = value;
		mMin = min;
		mMax = max;
		mDef = def;
		mChangeInterval = change;
	}

	@Override
	public int getIntValue() 
	{
		return mVal;
	}

	@Override
	public int getIntMinValue() 
	{
		return mMin;
	}

	@Override
	public int getIntMaxValue() 
	{
		return mMax;
	}

	@Override
	public int getIntDefValue() 
	{
		return mDef;
	}

	@Override
	public void setIntValue(int val) 
	{
		// The range fields are not consulted here; the value is stored as given.
		mVal = val;
		
		// setChanged must come first, because notifyObservers does nothing unless the object is
		// marked changed, and it clears the mark afterwards.
		this.setChanged();
		this.notifyObservers();
	}

	@Override
	public float getFloatValue() 
	{
		return mVal;
	}

	@Override
	public float getFloatMinValue() 
	{
		return mMin;
	}

	@Override
	public float getFloatMaxValue() 
	{
		return mMax;
	}

	@Override
	public float getFloatDefValue() 
	{
		return mDef;
	}

	@Override
	public void setFloatValue(float val) 
	{
		// The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
		mVal = (int)val;

		this.setChanged();
		this.notifyObservers();
	}

	@Override
	public int getType() 
	{
		return Parameter.TYPE_INT;
	}

	@Override
	public String getName() 
	{
		return mName;
	}

	@Override
	public String getUnit() 
	{
		return mUnit;
	}

	@Override
	public int getIntChangeInterval() 
	{
		return mChangeInterval;
	}

	@Override
	public float getFloatChangeInterval() 
	{
		return mChangeInterval;
	}

	@Override
	public int getParameterId() 
	{
		return mParamId;
	}

	@Override
	public void saveParameter() 
	{
		MyApplication.getMySharedPreferences().edit().putInt("param_" + mParamId, mVal).commit();
	}

	@Override
	public void resetParameterToDefault() 
	{
		setIntValue(mDef);
		// Removing the key, rather than writing mDef, makes a later resetParameterToStored fall
		// back to whatever the default is then.
		MyApplication.getMySharedPreferences().edit().remove("param_" + mParamId).commit();
	}

	@Override
	public void resetParameterToStored() 
	{
		setIntValue(MyApplication.getMySharedPreferences().getInt("param_" + mParamId, mDef));
	}
}
