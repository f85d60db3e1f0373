/*
 * Turns GostCheckTask's probe result into one success or failure log line through
 * owner.owner.onLogReceived. The it argument is unused.
 */
package com.quareria.tinyproxy.ui

internal class GostCheckUiCallback(
     private val owner: GostCheckTask,
     private val available: Boolean) : (TinyActivity) -> Unit {
    override fun invoke(it: TinyActivity) {
                    if (available) {
                        owner.owner.onLogReceived("\uD83D\uDE00Gost 服务器可用√")
                    } else {
                        owner.owner.onLogReceived("\uD83D\uDE2DGost 服务器不可用× 可能测试不稳定请自行测试转发！")
                    }
                }


}
