// Stand-in for androidx.viewpager's ViewPager: one page shown at a time, switched by setCurrentItem or a horizontal swipe.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private final ArrayList<Object> items = new ArrayList<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private int current;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean dragging;
    private float downX, downY, lastX;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        for (int i = 0; i < items.size(); i++) {
            this.adapter.destroyItem((ViewGroup) getChildAt(i), i, items.get(i));
        }
        items.clear();
        removeAllViews();
        this.adapter = adapter;
        current = 0;
        scrollTo(0, 0);
        // Every page is made at once, whereas the library's ViewPager keeps only the pages within
        // the offscreen limit of the current one.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(View.generateViewId());
            addView(page);
            items.add(adapter.instantiateItem(page, i));
        }
        showPages(false);
    }

    // Every page is kept, so there is no limit to apply.
    public void setOffscreenPageLimit(int limit) {
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (smoothScroll && item != current) setScrollState(SCROLL_STATE_SETTLING);
        settle(item);
    }

    private void settle(int item) {
        boolean changed = item != current;
        current = item;
        // The page jumps straight into place even when a smooth scroll was asked for; the library
        // animates the move.
        scrollTo(item * getWidth(), 0);
        showPages(false);
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(item);
        }
        dispatchScrolled();
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void showPages(boolean withNeighbours) {
        for (int i = 0; i < getChildCount(); i++) {
            boolean shown = i == current || (withNeighbours && Math.abs(i - current) == 1);
            getChildAt(i).setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrollStateChanged(state);
    }

    private void dispatchScrolled() {
        int w = getWidth();
        int position = w == 0 ? current : getScrollX() / w;
        int pixels = w == 0 ? 0 : getScrollX() - position * w;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrolled(position, w == 0 ? 0f : (float) pixels / w, pixels);
        }
    }

    private void startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (dx <= touchSlop || dx <= Math.abs(ev.getY() - downY)) return;
        dragging = true;
        lastX = ev.getX();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        showPages(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() < 2 || getWidth() == 0) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            startDragIfHorizontal(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() < 2 || getWidth() == 0) return false;
        int w = getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) startDragIfHorizontal(ev);
                if (dragging) {
                    int max = (adapter.getCount() - 1) * w;
                    scrollTo(Math.max(0, Math.min(max, Math.round(getScrollX() + lastX - ev.getX()))), 0);
                    lastX = ev.getX();
                    dispatchScrolled();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) break;
                dragging = false;
                int target = current;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Three tenths of a page towards a neighbour turn to it.
                    target = Math.round((float) getScrollX() / w + (ev.getX() < downX ? 0.2f : -0.2f));
                    target = Math.max(current - 1, Math.min(current + 1, target));
                }
                setScrollState(SCROLL_STATE_SETTLING);
                settle(target);
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        int childWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
        if (changed && !dragging) {
            scrollTo(current * w, 0);
            dispatchScrolled();
        }
    }
}
