/*
 * Inflates the fragment_setting layout and keeps a reference to each of its views, found by id
 * once in the constructor. The fields come in groups named after a setting, each a container
 * followed by its choices: layoutTv and layoutMobile after layoutDeviceType, three player layouts
 * after layoutPlayerSelection, and the two time-format texts next to the time-zone selector with
 * its reset and update buttons. The privacy policy shows in a WebView and user consent in a
 * SwitchCompat.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.R;

/** View binding of layout fragment_setting. */
public final class FragmentSettingBinding {
    private final View root;
    public final RecyclerView settingsRecyclerView;
    public final LinearLayout layoutDeviceType;
    public final LinearLayout layoutTv;
    public final LinearLayout layoutMobile;
    public final LinearLayout layoutPlayerSelection;
    public final LinearLayout layoutExo;
    public final LinearLayout layoutVlc;
    public final LinearLayout layoutPurple;
    public final LinearLayout layoutTimeFormat;
    public final LinearLayout firstTimeFormatLayout;
    public final TextView firstTimeFormat;
    public final TextView secondTimeFormat;
    public final TextView timeZoneSelector;
    public final Button btnResetTimeZone;
    public final Button btnUpdateTimeZone;
    public final LinearLayout layoutPrivacyPolicy;
    public final WebView webViewPrivacyPolicy;
    public final LinearLayout layoutUserConsent;
    public final SwitchCompat switchUserConsent;

    /**
     * Every lookup runs under root. An id that is missing from the layout leaves its field null
     * instead of failing here.
     */
    private FragmentSettingBinding(View root) {
        this.root = root;
        settingsRecyclerView = root.findViewById(R.id.settings_recycler_view);
        layoutDeviceType = root.findViewById(R.id.layout_device_type);
        layoutTv = root.findViewById(R.id.layout_tv);
        layoutMobile = root.findViewById(R.id.layout_mobile);
        layoutPlayerSelection = root.findViewById(R.id.layout_player_selection);
        layoutExo = root.findViewById(R.id.layout_exo);
        layoutVlc = root.findViewById(R.id.layout_vlc);
        layoutPurple = root.findViewById(R.id.layout_purple);
        layoutTimeFormat = root.findViewById(R.id.layout_time_format);
        firstTimeFormatLayout = root.findViewById(R.id.first_time_format_layout);
        firstTimeFormat = root.findViewById(R.id.first_time_format);
        secondTimeFormat = root.findViewById(R.id.second_time_format);
        timeZoneSelector = root.findViewById(R.id.time_zone_selector);
        btnResetTimeZone = root.findViewById(R.id.btn_reset_time_zone);
        btnUpdateTimeZone = root.findViewById(R.id.btn_update_time_zone);
        layoutPrivacyPolicy = root.findViewById(R.id.layout_privacy_policy);
        webViewPrivacyPolicy = root.findViewById(R.id.web_view_privacy_policy);
        layoutUserConsent = root.findViewById(R.id.layout_user_consent);
        switchUserConsent = root.findViewById(R.id.switch_user_consent);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent false, parent only lends layout params. With true, inflate returns
     * parent, so getRoot and all lookups use the parent instead of the layout's own root.
     */
    public static FragmentSettingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentSettingBinding(inflater.inflate(R.layout.fragment_setting, parent, attachToParent));
    }
}
