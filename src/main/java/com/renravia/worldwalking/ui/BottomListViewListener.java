/*
 * The callback that BottomCallbackListView invokes when its last item comes into view.
 */
package com.renravia.worldwalking.ui;

public interface BottomListViewListener
{
    void onScrollReachedBottom();
}
