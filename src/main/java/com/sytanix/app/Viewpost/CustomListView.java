/*
 * A ListView that asks for the full height of all its rows, not just a scrolling window of them.
 */
package com.sytanix.app.Viewpost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measures with a very large height limit so the list takes the full height of its rows
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode sits in the top two bits of a MeasureSpec, so the size must fit in the lower 30
        // bits; shifting MAX_VALUE right by 2 gives the largest size that does. With AT_MOST, the
        // list measures every row up to that bound.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
