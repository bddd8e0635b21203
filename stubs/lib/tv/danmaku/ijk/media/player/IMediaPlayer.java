package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's player interface (not served; its engine is native). */
public interface IMediaPlayer {
    void start();

    void pause();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    void release();
}
