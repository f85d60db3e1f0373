package com.quareria.tinyproxy.adapter.sttings

/**
 * One row of the settings screen: its name, a type tag, and whether it is on.
 */
class SttingsInfo {
    var name: String = ""
    var type: Int = 0
    var status: Boolean = false
}
