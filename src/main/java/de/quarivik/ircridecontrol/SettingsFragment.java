/*
 * Settings page that ties the light-indicator buttons, the language choice and the info screen to
 * shared settings. Each of three image buttons cycles one Config.lightButton entry, saves it and
 * calls updateLightButtons. updateLightButtons redraws all three icons and sends the configuration
 * to the ECU through RCProtocolTCP.configRCA. Two flag buttons store a locale in the shared
 * preferences and offer to relaunch the app, and an info button opens ImpressumActivity. The icons
 * are refreshed on resume and when the page becomes visible, but only once the view exists.
 */
package de.quarivik.ircridecontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SettingsFragment extends Fragment 
{
	public final static String EXTRA_URL = "de.quarivik.ircridecontrol.URL";
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_settings_view, container, false);
        final ImageButton comfortPlusButton = (ImageButton) rootView.findViewById(R.id.imgbtn_light_comfort_plus);
        comfortPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps through 0..max and wraps around: with a max of 3, the value goes 0, 1, 2,
                // 3, 0.
                int val = (Config.lightButton[0].getIntValue() + 1) % (Config.lightButton[0].getIntMaxValue() + 1);
                Config.lightButton[0].setIntValue(val);
                // The value is persisted before updateLightButtons sends it to the ECU.
                Config.lightButton[0].saveParameter();
                updateLightButtons();
            }
        });
        ImageButton autoButton = (ImageButton) rootView.findViewById(R.id.imgbtn_light_auto);
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same wrap-around cycling as the first button, for entry 1.
                int val = (Config.lightButton[1].getIntValue() + 1) % (Config.lightButton[1].getIntMaxValue() + 1);
                Config.lightButton[1].setIntValue(val);
                Config.lightButton[1].saveParameter();
                updateLightButtons();
            }
        });
        ImageButton sportPlusButton = (ImageButton) rootView.findViewById(R.id.imgbtn_light_sport_plus);
        sportPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same wrap-around cycling, for entry 2.
                int val = (Config.lightButton[2].getIntValue() + 1) % (Config.lightButton[2].getIntMaxValue() + 1);
                Config.lightButton[2].setIntValue(val);
                Config.lightButton[2].saveParameter();
                updateLightButtons();
            }
        });
        ImageButton englishButton = (ImageButton) rootView.findViewById(R.id.imagebtn_english);
        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the new locale is already stored if the user
                // chooses to relaunch.
                MyApplication.getMySharedPreferences().edit().putString("localeLanguage", "en_US").commit();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                alertDialogBuilder
                        .setMessage(R.string.restart_application)
                        .setCancelable(false)
                        .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = MyApplication.getMyPackageManager().getLaunchIntentForPackage(MyApplication.getMyPackageName());
                                // CLEAR_TOP closes any activities above an existing instance of
                                // the launch activity, so the app comes back from its start
                                // screen.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        ImageButton germanButton = (ImageButton) rootView.findViewById(R.id.imagebtn_german);
        germanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same flow as the English button, but stores the German locale.
                MyApplication.getMySharedPreferences().edit().putString("localeLanguage", "de_DE").commit();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                alertDialogBuilder
                        .setMessage(R.string.restart_application)
                        .setCancelable(false)
                        .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = MyApplication.getMyPackageManager().getLaunchIntentForPackage(MyApplication.getMyPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        ImageButton btnInfo = (ImageButton)rootView.findViewById(R.id.imagebtn_info);
        btnInfo.setOnClickListener(new ImageButton.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), ImpressumActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        return rootView;
    }

	@Override
    public void onResume()
    {
        super.onResume();
        // updateLightButtons reads its buttons from getView(), so it is skipped while no view
        // exists.
        if (getView() != null)
        {
            updateLightButtons();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // This can be called before onCreateView, when getView() is still null, so the refresh
        // waits until the page is both visible and created.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && (getView() != null)) 
        {
            updateLightButtons();
        }
    }

    /**
     * Maps each light setting to its icon. A value matching none of the four cases leaves that
     * entry 0. Each call also sends the light configuration to the ECU, so every resume or
     * visibility change resends it, and sendString drops it when no connection is open.
     */
    void updateLightButtons()
    {
        int[] resId = new int[3];
        for (int i = 0;  i < 3; ++i)
        {
            switch (Config.lightButton[i].getIntValue())
            {
            case Constants.ALL_OFF:
                resId[i] = R.drawable.lightbtn_alloff;
                break;
            case Constants.RING_ONLY_ON:
                resId[i] = R.drawable.lightbtn_ringonly;
                break;
            case Constants.STATUS_LED_ONLY_ON:
                resId[i] = R.drawable.lightbtn_statusonly;
                break;
            case Constants.ALL_ON:
                resId[i] = R.drawable.lightbtn_allon;
                break;
            }
        }
        ((ImageButton)getView().findViewById(R.id.imgbtn_light_comfort_plus)).setImageResource(resId[0]);
        ((ImageButton)getView().findViewById(R.id.imgbtn_light_auto)).setImageResource(resId[1]);
        ((ImageButton)getView().findViewById(R.id.imgbtn_light_sport_plus)).setImageResource(resId[2]);

        // Configure Ring and Status Indicator on ECU
        RCProtocolTCP.get().configRCA();
    }

}
