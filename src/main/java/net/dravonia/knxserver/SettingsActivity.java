package net.dravonia.knxserver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen showing R.xml.preferences; values go to the default shared preferences, which
 * MainActivity writes to settings.txt when it has the focus again.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
