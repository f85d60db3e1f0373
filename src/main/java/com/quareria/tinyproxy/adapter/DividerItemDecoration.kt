package com.quareria.tinyproxy.adapter

import android.content.Context

/**
 * The list divider; recyclerview-v7's own decoration does the drawing.
 */
class DividerItemDecoration(context: Context, orientation: Int) :
    android.support.v7.widget.DividerItemDecoration(context, orientation)
