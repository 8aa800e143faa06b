/*
 * Shows the time-up layout and adds no further behaviour.
 */
package im.doit.qtimer.ui;

import android.app.Activity;
import android.os.Bundle;

import im.doit.qtimer.R;

public class TimeUpDialog extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_up_dialog);
    }

}
