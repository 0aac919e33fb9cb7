package de.quarivik.ircridecontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Launcher activity: pages through the Start, Calibration and Settings screens and opens the
 * connection to the ECU.
 */
public class FirstView extends FragmentActivity
{
	/**
	 * Set when this screen goes to the background; cleared by the sub-screens on back and Up, so
	 * only a return from elsewhere, such as the home screen, reconnects.
	 */
	public static boolean fromHomeScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyApplication.applyLanguage(getResources());
		setContentView(R.layout.activity_first_view);

		// The adapter's setUserVisibleHint calls register the observers of the page shown.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				switch (position)
				{
				case 0:
					return new StartFragment();
				case 1:
					return new CalibrationFragment();
				default:
					return new SettingsFragment();
				}
			}

			@Override
			public int getCount()
			{
				return 3;
			}
		});

		RCProtocolTCP.get().connect();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		fromHomeScreen = true;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (fromHomeScreen)
		{
			fromHomeScreen = false;
			RCProtocolTCP.get().reconnect();
		}
	}
}
