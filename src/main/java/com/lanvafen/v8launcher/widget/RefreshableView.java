/*
 * The header TextView is inserted as child 0 at height 0, so the list must be child 1.
 * Interception decides when a downward drag at the list's top belongs to this layout. onTouchEvent
 * then sizes the header to half the drag, capped at the threshold. Releasing past the threshold
 * enters the refreshing state, which lasts until finishRefreshing collapses the header.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.switchwin.floss.R;

/**
 * Vertical layout around a list (its child in the layout): pulling the list down from its top past
 * a threshold shows a refreshing header and calls the listener until finishRefreshing().
 */
public class RefreshableView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView header;
    /**
     * 60 dp in pixels. On a density-2 screen that is 120 px, which a 240 px drag reaches because
     * the pull is halved.
     */
    private final int threshold;
    /**
     * Minimum finger travel before a move counts as a drag rather than a tap.
     */
    private final int touchSlop;
    private OnRefreshListener listener;
    /**
     * Recorded on ACTION_DOWN in onInterceptTouchEvent and used by onTouchEvent to measure the
     * pull.
     */
    private float downY;
    private boolean refreshing;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        // Index 0 puts the header above children added from the layout afterwards, which is why
        // listAtTop reads child 1.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        setHeader(0, R.string.refreshing);
    }

    /** The id is unused; callers pass 0. */
    public void setOnRefreshListener(OnRefreshListener listener, int id) {
        this.listener = listener;
    }

    public void finishRefreshing() {
        refreshing = false;
        setHeader(0, R.string.refreshing);
    }

    private void setHeader(int height, int text) {
        header.getLayoutParams().height = height;
        header.setVisibility(height > 0 ? VISIBLE : GONE);
        header.setText(text);
        header.requestLayout();
    }

    private boolean listAtTop() {
        // Child 1 must be an AbsListView for this cast.
        AbsListView list = (AbsListView) getChildAt(1);
        View first = list.getChildAt(0);
        // An empty list counts as at the top. Otherwise the first row must be item 0 and must not
        // be scrolled above the top padding.
        return first == null || list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        // Takes the gesture only for a downward move beyond touch slop while the list is at its
        // top and no refresh runs. Upward moves and ordinary scrolling stay with the list.
        return !refreshing && event.getAction() == MotionEvent.ACTION_MOVE
                && event.getY() - downY > touchSlop && listAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Half the finger travel, which makes the pull feel resistant; the header height is
        // clamped to 0..threshold below.
        int pulled = (int) (event.getY() - downY) / 2;
        // Events that reach this view during a refresh are consumed without changing the header.
        if (refreshing) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example with threshold 120: a pull of 80 shows 80 px with the pull text, and a pull
            // of 150 shows 120 px with the release text.
            setHeader(Math.max(Math.min(pulled, threshold), 0),
                    pulled > threshold ? R.string.release_to_refresh : R.string.pull_to_refresh);
        } else if (event.getAction() == MotionEvent.ACTION_UP && pulled > threshold) {
            // Entering refresh holds the header at threshold height until finishRefreshing; the
            // listener runs right here on the UI thread.
            refreshing = true;
            setHeader(threshold, R.string.refreshing);
            if (listener != null) {
                listener.onRefresh();
            }
        } else if (event.getAction() != MotionEvent.ACTION_DOWN) {
            // A short release or a cancel collapses the header; DOWN leaves it untouched.
            setHeader(0, R.string.refreshing);
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
}
