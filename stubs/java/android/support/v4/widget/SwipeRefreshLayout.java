// Stand-in for the Android support library (AAR, not served as a jar): a small working replacement, only the members the app calls.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A frame that calls its listener when pulled down by 100dp from a top-scrolled child. */
public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setOnRefreshListener(OnRefreshListener listener) { this.listener = listener; }

    public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }

    public boolean isRefreshing() { return refreshing; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        boolean atTop = getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && atTop && !refreshing
                && ev.getY() - downY > 100 * getResources().getDisplayMetrics().density) {
            refreshing = true;
            if (listener != null) listener.onRefresh();
        }
        return false;
    }
}
