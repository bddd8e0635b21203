/*
 * Base fragment that gives subclasses a ConfigManager, obtained from
 * ConfigManager.Companion.getInstance() when the fragment object is constructed and exposed as
 * prefs and getPrefs().
 */
package com.dorvobex.videoplayer.views;

import androidx.fragment.app.Fragment;

import com.dorvobex.videoplayer.utils.ConfigManager;

import androidx.annotation.NonNull;

public class BaseFragment extends Fragment {

    @NonNull
    public final ConfigManager prefs = ConfigManager.Companion.getInstance();

    @NonNull
    public final ConfigManager getPrefs() {
        return prefs;
    }

}
