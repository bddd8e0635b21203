/*
 * initPlayer ignores its options and hardware-decoding flag and only releases the engine, unlike
 * libVLC, which applies such options. setSource ignores the headers, and with a null uri it only
 * stores the listener. No vout, previous, next, switch or exit event is ever raised.
 */
package com.fof.android.vlcplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.HashMap;

import tv.danmaku.ijk.media.player.SimulatedMediaPlayer;
import tv.danmaku.ijk.media.player.SimulatedVideoView;

/**
 * Stand-in for the VLC player view (libVLC's native engine cannot run here): see
 * SimulatedVideoView. It reports start, total and running time and the end to its listener.
 */
public class VLCPlayer extends SimulatedVideoView {
    public final MediaPlayer mMediaPlayer;
    private VlcEventChangeListener listener;
    private boolean live;

    public VLCPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, new MediaPlayer());
    }

    private VLCPlayer(Context context, AttributeSet attrs, MediaPlayer player) {
        super(context, attrs, player);
        mMediaPlayer = player;
    }

    public void initPlayer(VLCPlayer player, Object options, boolean hardwareDecoding) {
        release();
    }

    public void setLiveContent(boolean live) {
        this.live = live;
    }

    public void setSource(Uri uri, HashMap<String, String> headers, VlcEventChangeListener listener) {
        this.listener = listener;
        if (uri == null) return;
        open("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        start();
        handler.post(() -> {
            listener.onStarted();
            listener.TotalTime(time(engine.getDuration()), engine.getDuration());
            listener.onPlaying();
        });
    }

    public void stop() {
        pause();
        engine.seekTo(0);
        if (listener != null) listener.onStopped();
    }

    public void reset() {
        release();
    }

    public void seekBarUpdate(long positionMs) {
        seekTo(positionMs);
    }

    public String toggleVlcAspectRatio() {
        return toggleAspectRatio();
    }

    @Override
    protected void onTick(long positionMs) {
        if (listener != null) listener.RunningTime(time(positionMs), positionMs);
    }

    @Override
    protected void onEnd() {
        if (listener != null && !live) listener.onEndReached();
    }

    @Override
    protected void onPlayingChanged(boolean playing) {
        if (listener != null) listener.onPausePlaying(playing);
    }

    public static class MediaPlayer extends SimulatedMediaPlayer {
        public void setTime(long timeMs) {
            seekTo(timeMs);
        }
    }

    public interface VlcEventChangeListener {
        void onStarted();

        void onStopped();

        void onSwitchPlayer();

        void onPausePlaying(boolean isPlaying);

        void onPrevious();

        void onNext();

        void TotalTime(String totalTime, long totalLength);

        void RunningTime(String curTime, long posMs);

        void onVOut();

        void onEndReached();

        void onPlaying(Object... params);

        void onExit(Boolean back);
    }
}
