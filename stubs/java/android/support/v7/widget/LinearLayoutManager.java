// Stand-in for the Android support library (AAR, not served as a jar): a small working replacement, only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = LinearLayout.VERTICAL;
    final int orientation;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) { this.orientation = orientation; }
}
