/*
 * Keeps two lists: items, the CertItemBeans shown, and views, every CertItemView this adapter has
 * inflated. addAll and clear change items and notify the RecyclerView, and onBindViewHolder hands
 * each view the context, this adapter and the bean at its position. update passes an AuthResult to
 * all tracked views, destroy calls onDestroy on each and forgets them, and clear runs destroy
 * before emptying items.
 */
package com.ralvalor.safeclient.certcreation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.ActivityPath;
import com.ralvalor.safeclient.certcreation.bean.CertItemBean;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.view.CertItemView;

import java.util.ArrayList;
import java.util.List;

/** The device list: one CertItemView per device; a tap on a certificate opens its details. */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.Holder> {
    private final Context context;
    private final List<CertItemBean> items = new ArrayList<>();
    /**
     * Filled only in onCreateViewHolder and emptied only in destroy, so it holds recycled and
     * off-screen views too, not just the rows on screen.
     */
    private final List<CertItemView> views = new ArrayList<>();
    private boolean isRefresh = true;

    public RecyclerViewAdapter(Context context) {
        this.context = context;
    }

    public boolean getIsRefresh() {
        return isRefresh;
    }

    public void setIsRefresh(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public void clear() {
        // Runs destroy first so the old views get onDestroy and leave views; views inflated after
        // the rebind are tracked afresh.
        destroy();
        items.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<CertItemBean> beans) {
        items.addAll(beans);
        notifyDataSetChanged();
    }

    /** Reads every device again, then tells the list the query is done. */
    public void refresh() {
        notifyDataSetChanged();
        // notifyDataSetChanged only schedules the rebind, so this post goes out before the rows
        // are bound again.
        OttoUtil.postQueryFinished();
    }

    public void update(AuthResult authResult) {
        for (CertItemView view : views) view.onAuthResult(authResult);
    }

    /** Takes the items off the bus. */
    public void destroy() {
        for (CertItemView view : views) view.onDestroy();
        views.clear();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final CertItemView view = (CertItemView) LayoutInflater.from(context).inflate(R.layout.cert_item_view_certcore, parent, false);
        views.add(view);
        view.setOnClickListener(v -> {
            // Checked on each tap, so it follows whatever bean the view holds at that moment; when
            // isCertOK is false the tap does nothing. The ChipBean goes along as a Serializable
            // extra named chipBean.
            if (view.isCertOK()) {
                ARouter.getInstance().build(ActivityPath.ACTIVITY_CERT_DETAIL_INFO).withSerializable("chipBean", view.getChipBean()).navigation(context);
            }
        });
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((CertItemView) holder.itemView).setData(context, this, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(CertItemView itemView) {
            super(itemView);
        }
    }
}
