// Stand-in for SwipeView (no registry serves it): a horizontal view that shows one child a page,
// snapping to the nearest page when a swipe ends.
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeView extends HorizontalScrollView {

    public interface OnPageChangedListener {
        void onPageChanged(int oldPage, int newPage);
    }

    private final LinearLayout childContainer;
    private OnPageChangedListener listener;
    private int currentPage;

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        childContainer = new LinearLayout(context);
        childContainer.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(childContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public LinearLayout getChildContainer() {
        return childContainer;
    }

    @Override
    public void addView(View page) {
        childContainer.addView(page, new LinearLayout.LayoutParams(Math.max(getWidth(), 1), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        for (int i = 0; i < childContainer.getChildCount(); i++) {
            childContainer.getChildAt(i).getLayoutParams().width = width;
        }
        childContainer.requestLayout();
        post(() -> scrollTo(currentPage * width, 0));
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        page = Math.max(0, Math.min(page, childContainer.getChildCount() - 1));
        smoothScrollTo(page * getWidth(), 0);
        int oldPage = currentPage;
        currentPage = page;
        if (listener != null && oldPage != page) {
            listener.onPageChanged(oldPage, page);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            scrollToPage(Math.round(getScrollX() / (float) getWidth()));
        }
        return handled;
    }
}
