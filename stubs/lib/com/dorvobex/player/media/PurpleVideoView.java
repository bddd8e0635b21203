/*
 * Nothing is decoded here. setVideoPath ignores the user agent. The listener only ever gets
 * prepared, total and running time, playing, seekbar progress and completion. It never gets the
 * size, buffering, seek-complete, error, info or timed-text callbacks that ijkplayer's engine
 * raises.
 */
package com.dorvobex.player.media;

import android.content.Context;
import android.util.AttributeSet;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.SimulatedMediaPlayer;
import tv.danmaku.ijk.media.player.SimulatedVideoView;

/**
 * Stand-in for the Purple (ijkplayer) video view, whose native engine cannot run here: see
 * SimulatedVideoView. It reports prepared, total and running time and completion to its listener.
 */
public class PurpleVideoView extends SimulatedVideoView {
    public IMediaPlayer mediaPLayer;
    private PurpleListener listener;

    public PurpleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, new SimulatedMediaPlayer());
    }

    public void setVideoPath(String path, String userAgent) {
        open(path);
        mediaPLayer = engine;
        start();
        handler.post(() -> {
            if (listener != null) {
                listener.onPrepared(engine);
                listener.TotalTime(engine.getDuration());
                listener.onPlaying(engine.isPlaying());
            }
        });
    }

    public void setPlayerListener(PurpleListener listener) {
        this.listener = listener;
    }

    public void seekToVideo(int positionMs) {
        seekTo(positionMs);
    }

    public void release(boolean clearTargetState) {
        release();
        mediaPLayer = null;
    }

    @Override
    protected void onTick(long positionMs) {
        if (listener != null) {
            listener.RunningTime(positionMs);
            listener.onSeekbarProgress((int) positionMs);
        }
    }

    @Override
    protected void onEnd() {
        if (listener != null) listener.onCompletion(engine);
    }

    @Override
    protected void onPlayingChanged(boolean playing) {
        if (listener != null) listener.onPlaying(playing);
    }

    public interface PurpleListener {
        void onPlaying(Boolean isPlaying);

        void TotalTime(long time);

        void RunningTime(long time);

        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);

        void onBufferingUpdate(IMediaPlayer mp, int percent);

        void onCompletion(IMediaPlayer mp);

        void onSeekbarSecondaryProgress(int secondaryProgress);

        void onSeekbarProgress(int progress);

        void onSeekComplete(IMediaPlayer mp);

        void onPrepared(IMediaPlayer mp);

        boolean onError(IMediaPlayer mp, int what, int extra);

        boolean onInfo(IMediaPlayer mp, int what, int extra);

        void onTimedText(IMediaPlayer mp, IjkTimedText text);
    }
}
