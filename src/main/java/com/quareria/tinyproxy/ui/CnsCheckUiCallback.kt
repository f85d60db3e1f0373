/*
 * Turns CnsCheckTask's connect result into one success or failure log line through
 * owner.owner.onLogReceived. The it argument is unused.
 */
package com.quareria.tinyproxy.ui

internal class CnsCheckUiCallback(
     private val owner: CnsCheckTask,
     private val available: Boolean) : (TinyActivity) -> Unit {
    override fun invoke(it: TinyActivity) {
                    if (available) {
                        owner.owner.onLogReceived("\uD83D\uDE00CNS 服务器可用√")
                    } else {
                        owner.owner.onLogReceived("\uD83D\uDE2DCNS 服务器不可用× 可能测试不稳定请自行测试转发！")
                    }
                }


}
