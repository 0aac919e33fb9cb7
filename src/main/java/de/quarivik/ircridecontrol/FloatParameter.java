/*
 * Holds one float-valued setting with its id, name, unit, range, default and step size. The int
 * getters cast the stored floats, and both setters store the value and then notify observers. The
 * value can be saved to, reloaded from, or removed from the app's shared preferences under the key
 * "param_" followed by the id.
 */
package de.quarivik.ircridecontrol;

public class FloatParameter extends Parameter {

	private int mParamId;
	private String mName;
	private String mUnit;
	private float mVal;
	/**
	 * Neither setter clamps to mMin or mMax; these are only reported, so range checks belong to
	 * callers.
	 */
	private float mMin;
	private float mMax;
	private float mDef;
	private float mChangeInterval;
	
	public FloatParameter( int id, String name, String unit, float val, float min, float max, float def, float change ) {
		mParamId = id;
		mName = name;
		mUnit = unit;
		mVal = val;
		mMin = min;
		mMax = max;
		mDef = def;
		mChangeInterval = change;
	}
	
	@Override
	public int getIntValue() {
		// The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
		return (int) mVal;
	}
	
	@Override
	public int getIntMinValue() {
		return (int) mMin;
	}
	
	@Override
	public int getIntMaxValue() {
		return (int) mMax;
	}
	
	@Override
	public int getIntDefValue() {
		return (int) mDef;
	}
	
	@Override
	public void setIntValue( int val ) {
		// The int widens to float, so any fractional part of the previous value is lost.
		mVal = val;
        // The change flag is set before notifyObservers so the notification reaches observers.
        setChanged();
        notifyObservers();
	}
	
	@Override
	public float getFloatValue() {
		return mVal;
	}
	
	@Override
	public float getFloatMinValue() {
		return mMin;
	}
	
	@Override
	public float getFloatMaxValue() {
		return mMax;
	}
	
	@Override
	public float getFloatDefValue() {
		return mDef;
	}
	
	@Override
	public void setFloatValue( float val ) {
		mVal = val;
        setChanged();
        notifyObservers();
	}
	
	@Override
	public int getType() {
		return Parameter.TYPE_FLOAT;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public String getUnit() {
		return mUnit;
	}
	
	@Override
	public int getIntChangeInterval() {
		return (int) mChangeInterval;
	}
	
	@Override
	public float getFloatChangeInterval() {
		return mChangeInterval;
	}
	
	@Override
	public int getParameterId() {
		return mParamId;
	}
	
	@Override
	public void saveParameter() {
		// With id 5 the key is "param_5"; commit writes synchronously on the calling thread.
		MyApplication.getMySharedPreferences().edit().putFloat( "param_"+mParamId, mVal ).commit();
	}
	
	@Override
	public void resetParameterToDefault() {
		// Observers are notified with the default first; removing the key makes
		// resetParameterToStored fall back to mDef.
		setFloatValue( mDef );
		MyApplication.getMySharedPreferences().edit().remove( "param_"+mParamId ).commit();
	}
	
	@Override
	public void resetParameterToStored() {
		// getFloat returns mDef when nothing is stored under the key.
		setFloatValue( MyApplication.getMySharedPreferences().getFloat( "param_"+mParamId, mDef ) );
	}
	
}
