package hb.xvideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/** Stand-in for the library's TV player widget: see MxVideoPlayer. */
public class MxTvPlayerWidget extends MxVideoPlayer {

    public MxTvPlayerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        playing = false;
        if (current == this) {
            current = null;
        }
        showState();
    }

    public void autoStartPlay(String url, String title) {
        this.url = url;
        this.title = title;
        playing = true;
        current = this;
        showState();
    }

    /** Resumes the current source after the network came back. */
    public void startdirectonnetgone() {
        if (url != null) {
            autoStartPlay(url, title);
        }
    }

    /** Play/pause and centre toggle playback; other keys are not handled. */
    public boolean requestKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            playing = url != null && !playing;
            showState();
            return true;
        }
        return false;
    }

    public boolean requestKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }
}
