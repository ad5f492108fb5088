// Stand-in for the Android support library (AAR, not served as a jar): a small working replacement, only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** A linear list that makes one holder per item (no recycling) and rebinds them all on a change. */
public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof LinearLayoutManager) setOrientation(((LinearLayoutManager) layout).orientation);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.view = this;
        rebind();
    }

    @SuppressWarnings("unchecked")
    void rebind() {
        while (holders.size() > adapter.getItemCount()) removeView(holders.remove(holders.size() - 1).itemView);
        while (holders.size() < adapter.getItemCount()) {
            ViewHolder h = adapter.onCreateViewHolder(this, 0);
            holders.add(h);
            addView(h.itemView);
        }
        for (int i = 0; i < holders.size(); i++) adapter.onBindViewHolder(holders.get(i), i);
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) { this.itemView = itemView; }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (view != null) view.rebind();
        }
    }
}
