package de.quarivik.ircridecontrol;

/**
 * Recorded-like data for the calibration tests of the Debug screen, built in code.
 */
public class CalTestData
{
	/**
	 * PhoneAccelerometer.PHONE_OFFSET_MAX rows of x, y, z in units of g with the sign flipped, as
	 * onSensorChanged hands them to the filter: a phone lying still, gravity on -z.
	 */
	public static float[][] getPhoneCalData()
	{
		float[][] data = new float[PhoneAccelerometer.PHONE_OFFSET_MAX][];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = new float[] {
					0.02f + 0.01f * (float) Math.sin(i / 7.0),
					-0.01f + 0.01f * (float) Math.cos(i / 11.0),
					-1.0f + 0.005f * (float) Math.sin(i / 5.0) };
		}
		return data;
	}

	/**
	 * 400 rows of x, y, z in m/s^2 as the ECU reports them (x to the left, y forward): rows 0 to
	 * 99 a left turn, 100 to 199 a right turn, 200 to 299 speeding up, 300 to 399 slowing down.
	 */
	public static float[][] getEcuTestData()
	{
		float[][] directions = { {3.0f, 0, 0}, {-3.0f, 0, 0}, {0, 2.5f, 0}, {0, -3.5f, 0} };
		float[][] data = new float[400][];
		for (int i = 0; i < data.length; i++)
		{
			float[] d = directions[i / 100];
			float wobble = 0.2f * (float) Math.sin(i / 3.0);
			data[i] = new float[] { d[0] + wobble, d[1] - wobble, 0.1f * wobble };
		}
		return data;
	}
}
