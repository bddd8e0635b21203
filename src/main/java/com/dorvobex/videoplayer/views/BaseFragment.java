package com.dorvobex.videoplayer.views;

import androidx.fragment.app.Fragment;

import com.dorvobex.videoplayer.utils.ConfigManager;

import nullability.NeverNull;

public class BaseFragment extends Fragment {

    @NeverNull
    public final ConfigManager prefs = ConfigManager.Companion.getInstance();

    @NeverNull
    public final ConfigManager getPrefs() {
        return prefs;
    }

}
