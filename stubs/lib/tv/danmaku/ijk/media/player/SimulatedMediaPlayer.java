package tv.danmaku.ijk.media.player;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

/**
 * Stand-in engine for the native players that cannot run here (ijkplayer, libVLC): it decodes
 * nothing, but keeps a playback clock. The duration is read from the source's metadata (0 when
 * unknown); the position moves with the clock while playing and stops at the duration.
 */
public class SimulatedMediaPlayer implements IMediaPlayer {
    private long duration;
    private long basePosition;
    private long startedAt;
    private boolean playing;

    public void setDataSource(String path) {
        duration = 0;
        basePosition = 0;
        playing = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            duration = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void start() {
        if (!playing) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    @Override
    public void pause() {
        basePosition = getCurrentPosition();
        playing = false;
    }

    @Override
    public void seekTo(long positionMs) {
        basePosition = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    public long getCurrentPosition() {
        long position = basePosition + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** True once a known duration has been played to its end. */
    public boolean isEnded() {
        return duration > 0 && getCurrentPosition() >= duration;
    }

    @Override
    public void release() {
        playing = false;
        basePosition = 0;
    }
}
