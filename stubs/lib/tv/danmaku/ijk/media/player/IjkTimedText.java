package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's subtitle text, used as a type only. */
public class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
