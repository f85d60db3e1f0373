/*
 * Binds a list of SttingsInfo rows into inflated item views and passes row taps to the single
 * listener set from outside. The list is held by reference, not copied, and resetList or
 * resetListItem swap it and tell the RecyclerView what to redraw.
 */
package com.quareria.tinyproxy.adapter.sttings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quareria.tinyproxy.R;

import java.util.ArrayList;

/**
 * The settings list: a name and an on/off switch per row. The switch only shows the state; a tap
 * on the row goes to the OnRecyclerViewItemClickListener.
 */
public class SttingsAdapter extends RecyclerView.Adapter<SttingsAdapter.ViewHolder> {

    /**
     * 列表点击监听
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    private ArrayList<SttingsInfo> mList;
    private OnRecyclerViewItemClickListener mListener;

    public SttingsAdapter(RecyclerView recyclerView, Context context, ArrayList<SttingsInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    /**
     * 替换数据并刷新全部
     */
    public void resetList(ArrayList<SttingsInfo> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * 替换数据并刷新第i项
     */
    public void resetListItem(ArrayList<SttingsInfo> list, int i) {
        // Only row i is redrawn, so the new list must match the old one everywhere else or other
        // rows keep showing stale data.
        mList = list;
        notifyItemChanged(i);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound before data arrives.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recycler_settings, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SttingsInfo info = mList.get(position);
        holder.name.setText(info.getName());
        holder.status.setChecked(info.getStatus());
        // The click listener is set again on each bind and reads the holder's position at tap
        // time, because rows may have moved since they were bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the list is mid-update, so such
                // taps are dropped, as are taps made before a listener is set.
                if (mListener != null && pos != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(v, pos);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final SwitchCompat status;

        ViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in item_recycler_settings; otherwise the fields are null and
            // binding throws.
            name = itemView.findViewById(R.id.sttings_name);
            status = itemView.findViewById(R.id.sttings_switch);
        }
    }
}
