/*
 * Inflates the video_player layout and holds its views. These are three player surfaces, the ad
 * containers, a touch overlay, brightness and volume indicators, the controller with its seek bar,
 * time texts and buttons, an unlock button and a switch-player message. The nested ads_info layout
 * gets its own AdsInfoBinding, built from the view that has that id. Unlike the other bindings,
 * inflate takes no parent, so the caller decides where the root goes.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.velvatra.R;

/** View binding of layout video_player. */
public final class VideoPlayerBinding {
    private final View root;
    /**
     * The fields for all three players are filled on every inflate, and which one plays is left to
     * the caller.
     */
    public final androidx.media3.ui.PlayerView videoExoPlayer;
    public final com.fof.android.vlcplayer.VLCPlayer videoVlcPlayer;
    public final com.dorvobex.player.media.PurpleVideoView videoPurplePlayer;
    public final android.widget.FrameLayout flAdsLayout;
    public final android.widget.FrameLayout adsPlayerView;
    public final android.view.View dummyViewVast;
    public final android.view.View touchOverlay;
    public final android.widget.ProgressBar progressLoader;
    public final android.widget.TextView txtPlayerName;
    public final android.widget.TextView txtAspectRatio;
    /**
     * Brightness and volume each have a container, a ProgressBar and a text, in the same order.
     */
    public final android.widget.LinearLayout brightnessContainer;
    public final android.widget.ProgressBar brightnessBar;
    public final android.widget.TextView brightnessText;
    public final android.widget.LinearLayout volumeContainer;
    public final android.widget.ProgressBar volumeBar;
    public final android.widget.TextView volumeText;
    public final androidx.constraintlayout.widget.ConstraintLayout clPlayerController;
    public final android.widget.TextView videoNameText;
    public final android.widget.SeekBar seekBar;
    public final android.widget.TextView currentTimeText;
    public final android.widget.TextView totalTimeText;
    public final android.widget.ImageButton playButton;
    public final android.widget.Button rewindButton;
    public final android.widget.Button forwardButton;
    public final android.widget.Button infoButton;
    public final android.widget.Button aspectButton;
    public final android.widget.Button lockButton;
    public final android.widget.Button exitButton;
    public final android.widget.Button switchButton;
    public final android.widget.Button btnUnLock;
    public final android.widget.LinearLayout llSwitchPlayerMsg;
    public final AdsInfoBinding adsInfo;

    private VideoPlayerBinding(View root) {
        this.root = root;
        videoExoPlayer = root.findViewById(R.id.video_exo_player);
        videoVlcPlayer = root.findViewById(R.id.video_vlc_player);
        videoPurplePlayer = root.findViewById(R.id.video_purple_player);
        flAdsLayout = root.findViewById(R.id.fl_ads_layout);
        adsPlayerView = root.findViewById(R.id.ads_player_view);
        dummyViewVast = root.findViewById(R.id.dummy_view_vast);
        touchOverlay = root.findViewById(R.id.touch_overlay);
        progressLoader = root.findViewById(R.id.progress_loader);
        txtPlayerName = root.findViewById(R.id.txt_player_name);
        txtAspectRatio = root.findViewById(R.id.txt_aspect_ratio);
        brightnessContainer = root.findViewById(R.id.brightness_container);
        brightnessBar = root.findViewById(R.id.brightness_bar);
        brightnessText = root.findViewById(R.id.brightness_text);
        volumeContainer = root.findViewById(R.id.volume_container);
        volumeBar = root.findViewById(R.id.volume_bar);
        volumeText = root.findViewById(R.id.volume_text);
        clPlayerController = root.findViewById(R.id.cl_player_controller);
        videoNameText = root.findViewById(R.id.video_name_text);
        seekBar = root.findViewById(R.id.seek_bar);
        currentTimeText = root.findViewById(R.id.current_time_text);
        totalTimeText = root.findViewById(R.id.total_time_text);
        playButton = root.findViewById(R.id.play_button);
        rewindButton = root.findViewById(R.id.rewind_button);
        forwardButton = root.findViewById(R.id.forward_button);
        infoButton = root.findViewById(R.id.info_button);
        aspectButton = root.findViewById(R.id.aspect_button);
        lockButton = root.findViewById(R.id.lock_button);
        exitButton = root.findViewById(R.id.exit_button);
        switchButton = root.findViewById(R.id.switch_button);
        btnUnLock = root.findViewById(R.id.btn_un_lock);
        llSwitchPlayerMsg = root.findViewById(R.id.ll_switch_player_msg);
        // The ads_info view becomes the root of the inner binding, so its ids are searched only
        // within it. The layout needs a view with this id, because AdsInfoBinding calls
        // findViewById on whatever view it receives.
        adsInfo = new AdsInfoBinding(root.findViewById(R.id.ads_info));
    }

    public View getRoot() {
        return root;
    }

    /**
     * Inflated with a null parent and not attached, so the root's layout_ attributes have no
     * parent to build params from, and the caller must add the root itself.
     */
    public static VideoPlayerBinding inflate(LayoutInflater inflater) {
        return new VideoPlayerBinding(inflater.inflate(R.layout.video_player, null, false));
    }
}
