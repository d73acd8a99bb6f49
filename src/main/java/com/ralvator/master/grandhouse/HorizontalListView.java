/*
 * A Gallery that adds only the constructor used by XML inflation, so it can be declared in
 * layouts.
 */
package com.ralvator.master.grandhouse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * One horizontally scrolling row of items; a tap is reported through setOnItemClickListener.
 */
public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
