/*
 * Holds the views of the ads_info layout, each found once by id under a root view that the caller
 * already has. VideoPlayerBinding builds it from its ads_info child, so every lookup stays inside
 * that subtree.
 */
package databinding;

import android.view.View;

import com.velvatra.R;

/** View binding of layout ads_info. */
public final class AdsInfoBinding {
    private final View root;
    public final android.widget.LinearLayout layoutAdsInfo;
    public final android.widget.FrameLayout flAdsTimer;
    public final com.mikhaellopez.circularprogressbar.CircularProgressBar adsCircle;
    public final android.widget.TextView adsCountdownText;
    public final android.widget.TextView txtAdsMsg;

    /**
     * Takes an existing view instead of inflating one, and findViewById gives null for any id that
     * this root lacks.
     */
    public AdsInfoBinding(View root) {
        this.root = root;
        layoutAdsInfo = root.findViewById(R.id.layout_ads_info);
        flAdsTimer = root.findViewById(R.id.fl_ads_timer);
        adsCircle = root.findViewById(R.id.ads_circle);
        adsCountdownText = root.findViewById(R.id.ads_countdown_text);
        txtAdsMsg = root.findViewById(R.id.txt_ads_msg);
    }

    public View getRoot() {
        return root;
    }
}
