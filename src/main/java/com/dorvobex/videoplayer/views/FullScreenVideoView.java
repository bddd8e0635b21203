/*
 * VideoView whose measured size is taken straight from the parent's measure specs. It fills the
 * space it is offered instead of keeping the video's aspect ratio.
 */
package com.dorvobex.videoplayer.views;

import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public final class FullScreenVideoView extends VideoView {


    public FullScreenVideoView(@Nullable Context context) {
        super(context);
    }

    public FullScreenVideoView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
       public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
           super.onMeasure(widthMeasureSpec, heightMeasureSpec);
           // super still runs first so VideoView's own measuring takes place, then its result is
           // replaced by the spec sizes. For example, an exact 1080 by 1920 offer measures as 1080
           // by 1920.
           setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
       }

    public FullScreenVideoView(@Nullable Context context, @Nullable AttributeSet attrs){
        super(context,attrs);

    }


}
