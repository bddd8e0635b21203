package com.dorvobex.videoplayer.views;

import nullability.MaybeNull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public final class FullScreenVideoView extends VideoView {


    public FullScreenVideoView(@MaybeNull Context context) {
        super(context);
    }

    public FullScreenVideoView(@MaybeNull Context context, @MaybeNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
       public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
           super.onMeasure(widthMeasureSpec, heightMeasureSpec);
           setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
       }

    public FullScreenVideoView(@MaybeNull Context context, @MaybeNull AttributeSet attrs){
        super(context,attrs);

    }


}
