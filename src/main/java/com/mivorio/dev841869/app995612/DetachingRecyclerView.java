/*
 * A RecyclerView that drops its adapter whenever it is detached from its window. When it is
 * attached again, it shows nothing until an adapter is set.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current child views, so the detached list
        // keeps no adapter or item views.
        swapAdapter(null, true);
    }
}
