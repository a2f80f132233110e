/*
 * A ListView that listens to its own scrolling and calls the registered BottomListViewListener
 * whenever its last item is visible.
 */
package com.renravia.worldwalking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomCallbackListView extends ListView implements AbsListView.OnScrollListener
{
    private BottomListViewListener bottomListViewListener = null;

    public BottomCallbackListView(Context context)
    {
        super(context);
        // The view registers itself as its own scroll listener. Calling setOnScrollListener from
        // outside would replace it and stop the bottom callbacks.
        setOnScrollListener(this);
    }

    public BottomCallbackListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public BottomCallbackListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setBottomListViewListener(BottomListViewListener listener)
    {
        bottomListViewListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // This fires on every scroll event while the last item shows, so the listener may be
        // called many times. For example, first item 10 with 5 visible out of 15 fires it. The
        // totalItemCount > 0 check stops an empty list (0+0==0) from firing.
        if (bottomListViewListener != null && (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0)
            bottomListViewListener.onScrollReachedBottom();
    }
}
