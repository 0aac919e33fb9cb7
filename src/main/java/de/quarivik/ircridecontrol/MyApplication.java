package de.quarivik.ircridecontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Fills the parameter table, Config and Measurements at start and gives the other classes the
 * application's context, preferences and package.
 */
public class MyApplication extends Application
{
	private static MyApplication application;

	@Override
	public void onCreate()
	{
		super.onCreate();
		application = this;

		// RCProtocolTCP writes its commands from the UI thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// The parameter names come from the resources, so the language is set first.
		applyLanguage(getResources());
		ParameterTable.parameterTable.Init(this);
		Config.Init();
		Measurements.Init();
	}

	/**
	 * Shows the resources in the language stored by SettingsFragment ("en_US" or "de_DE"); with
	 * none stored, the phone's language stays.
	 */
	static void applyLanguage(Resources resources)
	{
		String language = getMySharedPreferences().getString("localeLanguage", null);
		if (language != null)
		{
			Locale locale = new Locale(language.substring(0, 2), language.substring(3));
			Locale.setDefault(locale);
			Configuration config = resources.getConfiguration();
			config.setLocale(locale);
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	public static SharedPreferences getMySharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(application);
	}

	public static Context getMyApplicationContext()
	{
		return application.getApplicationContext();
	}

	public static PackageManager getMyPackageManager()
	{
		return application.getPackageManager();
	}

	public static String getMyPackageName()
	{
		return application.getPackageName();
	}
}
