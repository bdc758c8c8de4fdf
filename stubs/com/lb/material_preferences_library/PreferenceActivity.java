// Stand-in for the material preferences library's base activity: a platform PreferenceActivity
// that loads the subclass's preferences XML in onCreate.
package com.lb.material_preferences_library;

import android.os.Bundle;

@SuppressWarnings("deprecation")
public abstract class PreferenceActivity extends android.preference.PreferenceActivity {

    protected abstract int getPreferencesXmlId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlId());
    }
}
