/*
 * Keeps the activity's log scroll view showing its newest output after every draw.
 */
package com.quareria.tinyproxy.ui

import android.view.ViewTreeObserver
import android.widget.ScrollView

/**
 * 每次绘制后将日志滚动到底部
 */
internal class LogScrollDrawListener(private val activity: TinyActivity) :
    ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
        // Posting defers the scroll until the current draw pass has finished.
        activity.scrollViewLog!!.post { activity.scrollViewLog!!.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
