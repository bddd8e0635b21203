package com.velvatra.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.GridLayout

/** The home screen's category cards, in rows of at most maxElementsWrap cards. */
class CategoryGridLayout(context: Context, attrs: AttributeSet?) : GridLayout(context, attrs) {
    fun setMaxElementsWrap(count: Int) {
        columnCount = count
    }
}
