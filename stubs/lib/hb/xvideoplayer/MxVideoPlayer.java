package hb.xvideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the xvideoplayer library's player view (not served by any registry; its engine is
 * native ijkplayer). It keeps the playback state that the screens read and shows it as text; it
 * decodes nothing.
 */
public class MxVideoPlayer extends FrameLayout {
    static MxVideoPlayer current;

    protected String url;
    protected String title;
    protected boolean playing;
    private final TextView status;

    public MxVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showState();
    }

    protected void showState() {
        status.setText(url == null ? "Stopped" : (playing ? "Playing " : "Paused ") + url);
    }

    public String getUrl() {
        return url;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Stops and forgets the source of the player that is playing now, if any. */
    public static void releaseAllVideos() {
        if (current != null) {
            current.playing = false;
            current.url = null;
            current.showState();
            current = null;
        }
    }

    /** Returns true when the player handled back itself; this stand-in has no full screen. */
    public static boolean backPress() {
        return false;
    }
}
