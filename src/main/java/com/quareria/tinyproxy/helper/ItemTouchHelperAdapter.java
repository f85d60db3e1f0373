package com.quareria.tinyproxy.helper;

/**
 * Implemented by the list adapter so that drag moves and swipe dismissals reach the underlying
 * data.
 */
public interface ItemTouchHelperAdapter {

    /**
     * 根据滑动交换两个项目的位置时调用。
     *
     * @param fromPosition 拖拽原始的位置
     * @param toPosition 拖拽目标位置
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * 当一个项目被忽略(滑动)时调用
     *
     * @param position 被滑动掉的 项目的位置
     */
    void onItemDismiss(int position);
}
