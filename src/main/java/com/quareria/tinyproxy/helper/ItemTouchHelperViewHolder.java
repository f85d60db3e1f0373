package com.quareria.tinyproxy.helper;

/**
 * Implemented by row holders so a row can change its look while it is dragged or swiped, and
 * restore it afterwards.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * 当 {@link ItemTouchHelper.Callback}告知这个项目时被调用
     * {@link ItemTouchHelper.Callback#onSwiped(RecyclerView.ViewHolder, int)} or
     * {@link ItemTouchHelper.Callback#onMove(RecyclerView, RecyclerView.ViewHolder,
     * RecyclerView.ViewHolder)}.
     */
    void onItemSelected();

    /**
     * 当 {@link ItemTouchHelper.Callback}结束视图持有者的动画。
     */
    void onItemClear();
}
