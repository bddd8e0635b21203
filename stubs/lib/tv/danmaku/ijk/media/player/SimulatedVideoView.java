/*
 * toggleAspectRatio only cycles a label and the volume methods only set a flag. Neither one
 * rescales the picture or changes the sound, because this view plays no picture or audio.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Base of the stand-in player views (VLC and Purple): a SimulatedMediaPlayer behind a view that
 * shows the playback state as text. While playing it reports the position once a second and the
 * end when a known duration is reached.
 */
public abstract class SimulatedVideoView extends FrameLayout {
    private static final String[] ASPECTS = {"Best Fit", "Fill", "16:9", "4:3"};
    private static final long STEP_MS = 10000;

    protected final SimulatedMediaPlayer engine;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView status;
    private final Runnable ticker = this::tick;
    protected String source;
    private int aspect;
    private boolean muted;

    protected SimulatedVideoView(Context context, AttributeSet attrs, SimulatedMediaPlayer engine) {
        super(context, attrs);
        this.engine = engine;
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showState();
    }

    protected abstract void onTick(long positionMs);

    protected abstract void onEnd();

    protected abstract void onPlayingChanged(boolean playing);

    protected void open(String path) {
        source = path;
        engine.setDataSource(path);
        showState();
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public void start() {
        if (source == null) return;
        engine.start();
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
        onPlayingChanged(true);
        showState();
    }

    public void pause() {
        engine.pause();
        handler.removeCallbacks(ticker);
        onPlayingChanged(false);
        showState();
    }

    public void seekTo(long positionMs) {
        engine.seekTo(positionMs);
        onTick(engine.getCurrentPosition());
    }

    public void moveForward() {
        seekTo(engine.getCurrentPosition() + STEP_MS);
    }

    public void moveBackward() {
        seekTo(engine.getCurrentPosition() - STEP_MS);
    }

    /** Toggles playback and returns whether it now plays. */
    public boolean playpauseonclick() {
        if (engine.isPlaying()) pause();
        else start();
        return engine.isPlaying();
    }

    public String toggleAspectRatio() {
        aspect = (aspect + 1) % ASPECTS.length;
        return ASPECTS[aspect];
    }

    public void hideShowPlayer(boolean hide) {
        status.setVisibility(hide ? INVISIBLE : VISIBLE);
    }

    public void disableVolume() {
        muted = true;
    }

    public void enableVolume() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }

    public void release() {
        handler.removeCallbacks(ticker);
        engine.release();
        source = null;
        showState();
    }

    private void tick() {
        if (!engine.isPlaying()) return;
        onTick(engine.getCurrentPosition());
        if (engine.isEnded()) {
            engine.pause();
            showState();
            onEnd();
        } else {
            handler.postDelayed(ticker, 1000);
            showState();
        }
    }

    private void showState() {
        status.setText(source == null ? "Stopped"
                : (engine.isPlaying() ? "Playing " : "Paused ") + source + "  " + time(engine.getCurrentPosition()));
    }

    public static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
