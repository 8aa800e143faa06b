/*
 * Mirrors one stored flag in a checkbox. onCreate reads the flag into the box, and
 * onVibrationClick writes the box's new state straight back, so any later reader of the preference
 * sees it. onAboutClick opens About.
 */
package im.doit.qtimer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import im.doit.qtimer.R;
import im.doit.qtimer.utils.Constants;

/**
 * Screen with the vibration switch, which the service reads when a timer is up, and the way to
 * About.
 */
public class Settings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox vibration = (CheckBox) findViewById(R.id.vibration_btn);
        // A flag that was never saved reads as false, so the box starts unchecked.
        vibration.setChecked(prefs.getBoolean(Constants.PREFS_IS_VIBRATION, false));
    }

    public void onVibrationClick(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(Constants.PREFS_IS_VIBRATION, ((CheckBox) v).isChecked());
        // commit writes synchronously, so the value can be read as soon as the handler returns.
        editor.commit();
    }

    public void onAboutClick(View v) {
        Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }
}
