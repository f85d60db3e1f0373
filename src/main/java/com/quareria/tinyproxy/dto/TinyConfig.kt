package com.quareria.tinyproxy.dto

/**
 * The config list, saved as JSON under "TINY_CONFIG": index is the selected row, -1 for none.
 */
data class TinyConfig(var tiny: ArrayList<TinyBean> = ArrayList(), var index: Int = -1) {
    data class TinyBean(var name: String = "", var path: String = "", var type: Int = 0)
}
