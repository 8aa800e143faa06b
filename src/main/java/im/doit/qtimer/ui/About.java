/*
 * Shows the about screen. onCreate sets the layout once and labels it with the localized version
 * word plus the installed package's version name. Each start then picks a Chinese or default
 * background from the device language.
 */
package im.doit.qtimer.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.qtimer.R;

import java.util.Locale;

public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            // Flag 0 asks for no extra package details, since only versionName is read. If the
            // lookup fails, the version label keeps the text from its layout.
            pi = pm.getPackageInfo(getPackageName(), 0);

            TextView t = (TextView) findViewById(R.id.version);
            t.setText(getResources().getString(R.string.version) + " " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        LinearLayout bg = (LinearLayout) findViewById(R.id.about_bg);
        
        // The background is chosen again on every start, so it follows the language in force each
        // time the screen returns.
        if (isCn()) {
            bg.setBackgroundResource(R.drawable.about_bg_cn);
        } else {
            bg.setBackgroundResource(R.drawable.about_bg);
        }
    }

    /**
     * True when the default locale's language code equals the string form of Locale.CHINA or
     * Locale.CHINESE.
     */
    private boolean isCn() {
        String locale = Locale.getDefault().getLanguage();

        if (Locale.CHINA.toString().equals(locale) || Locale.CHINESE.toString().equals(locale)) {
            return true;
        }
        return false;
    }
}
