/*
 * Builds a vertical list of check boxes in code, with no layout resource, each bound to one
 * boolean in the default SharedPreferences. A box shows the stored value when the screen is
 * created and writes each toggle at once. There is no save step, so leaving the screen loses
 * nothing.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import jp.co.obraria.android.lib.social.Consts;

/**
 * Push settings screen: one check box per Consts.KEY_FCM_* switch, saved as soon as it changes.
 */
public class NotificationSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(createSwitch("プッシュ通知を受け取る", Consts.KEY_FCM_PERMISSION));
        layout.addView(createSwitch("通知音を鳴らす", Consts.KEY_FCM_PLAY_SOUND));
        layout.addView(createSwitch("バイブレーションする", Consts.KEY_FCM_VIBRATE));
        setContentView(layout);
    }

    private CheckBox createSwitch(String label, final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(label);
        // The default of true matches the never-set value of the switches. The state is read only
        // here, so changes made elsewhere while the screen is open are not shown.
        checkBox.setChecked(prefs.getBoolean(key, true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes to disk in the background, but other readers of the default
                // preferences see the new value straight away.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
        return checkBox;
    }
}
