/*
 * Shows the sound settings screen, building its preferences from the sound_preferences XML
 * resource when the fragment is created.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.miraria.bravotalk.R;

public class SoundPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.sound_preferences);
    }
}
