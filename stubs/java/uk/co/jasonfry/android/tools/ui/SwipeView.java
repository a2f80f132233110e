// Stand-in for SwipeView (no registry serves it): a horizontal view that shows one child a page,
// moving one page the way a swipe goes.
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
        childContainer.addView(page, new LinearLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pages take the view's width before they are measured, so the first layout can reach any page.
        for (int i = 0; i < childContainer.getChildCount(); i++) {
            childContainer.getChildAt(i).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        }
        childContainer.forceLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Once the pages are laid out at full width, the current page can be scrolled to.
        super.onLayout(changed, left, top, right, bottom);
        scrollTo(currentPage * getWidth(), 0);
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        page = Math.max(0, Math.min(page, childContainer.getChildCount() - 1));
        if (getWidth() > 0) {
            // Before the view has a width the layout scrolls to the current page.
            smoothScrollTo(page * getWidth(), 0);
        }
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
            // A swipe past the touch slop moves one page its way; a shorter one snaps back.
            int moved = getScrollX() - currentPage * getWidth();
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            scrollToPage(currentPage + (moved > slop ? 1 : moved < -slop ? -1 : 0));
        }
        return handled;
    }
}
