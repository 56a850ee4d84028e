/*
 * Shows SettingsFragment as the whole window content of its own activity.
 */
package de.welbetec.android.wpsgl2;

import android.app.Activity;
import android.os.Bundle;

public class Settings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace rather than add, so no second fragment stacks up when onCreate runs again.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
