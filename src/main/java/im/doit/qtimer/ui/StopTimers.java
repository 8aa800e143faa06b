/*
 * Shows a title-less screen offering three choices: stop the timers, stop all and clear the
 * displayed timers, or cancel. Every choice closes the screen afterwards. The layout follows the
 * device language. The first two choices call the matching Qtimer method only when getInstance
 * returns an instance.
 */
package im.doit.qtimer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import im.doit.qtimer.R;

import java.util.Locale;

public class StopTimers extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stop_timers);

        // A Chinese language code swaps in the Chinese layout variant.
        final String locale = Locale.getDefault().getLanguage();
        if (Locale.CHINA.toString().equals(locale) || Locale.CHINESE.toString().equals(locale)) {
            setContentView(R.layout.stop_timers_cn);
        } else {
            setContentView(R.layout.stop_timers);
        }
    }

    public void onStopTimersClick(View v) {
        // With no Qtimer instance, the tap just closes the screen.
        Qtimer qtimer = Qtimer.getInstance();
        if (qtimer != null) {
            qtimer.stopTimers();
        }

        finish();
    }

    public void onStopAllAndClearDisplayTimers(View v) {
        Qtimer qtimer = Qtimer.getInstance();
        if (qtimer != null) {
            qtimer.stopAllAndClearDisplayTimers();
        }
        
        finish();
    }

    public void onCancelClick(View v) {
        finish();
    }

}
