package com.quareria.tinyproxy.helper;

import android.support.v7.widget.RecyclerView;

/**
 * 监听开始拖拽事件的侦听器
 */
public interface OnStartDragListener {

    /**
     * 当viewHolder启动的时候调用
     * 拖拽事件
     *
     * @param viewHolder 启动具体拖拽的Viewholder
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
