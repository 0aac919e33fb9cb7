/*
 * Abstract observable setting or measurement that offers its value, limits, default and step
 * through both int and float accessors. getType tells callers which representation is native, and
 * getDescription builds a one-line summary from these accessors.
 */
package de.quarivik.ircridecontrol;

import android.annotation.SuppressLint;

import java.util.Observable;

public abstract class Parameter extends Observable
{
	public abstract int getIntValue();
	public abstract int getIntMinValue();
	public abstract int getIntMaxValue();
	public abstract int getIntDefValue();
	public abstract void setIntValue(int val);

	public abstract float getFloatValue();
	public abstract float getFloatMinValue();
	public abstract float getFloatMaxValue();
	public abstract float getFloatDefValue();
	public abstract void setFloatValue(float val);
	
	public abstract int getType();
	public abstract String getName();
	public abstract String getUnit();
	public abstract int getIntChangeInterval();
	public abstract float getFloatChangeInterval();
	public abstract int getParameterId();
	public abstract void saveParameter();	
	public abstract void resetParameterToDefault();
	public abstract void resetParameterToStored();	

	public static final int TYPE_INT = 1;
	public static final int TYPE_FLOAT = 2;
	
	@SuppressLint("DefaultLocale") 
	public String getDescription()
	{
		String description;
		
		// Example: id 100, name "Phone Mode", int value 0 and an empty unit give "100  Phone Mode
		// 0 ", with the id padded to four columns and a trailing space. A float value of 2.3
		// prints as 2.30, using the default locale's decimal separator.
		if (getType() == TYPE_INT)	
			description = String.format("%-4d %s %d %s", getParameterId(), getName(), getIntValue(), getUnit());
		else
			description = String.format("%-4d %s %.2f %s", getParameterId(), getName(), getFloatValue(), getUnit());			
		
		return description;
	}
}
