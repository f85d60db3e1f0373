/*
 * Logs the HTTP and HTTPS probe results and then an overall verdict. In some settings it then
 * calls the activity's TestCnsServer or TestGostServer, chosen by GostHostCfg.
 */
package com.quareria.tinyproxy.ui

import android.text.TextUtils
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.vpnStatus

internal class NetworkCheckUiCallback( private val owner: NetworkCheckTask ,
                                       private val httpOk: Boolean,
                                        private val httpsOk: Boolean) : (TinyActivity) -> Unit {
    override fun invoke(it: TinyActivity) {
                    // Each protocol gets its own √ or × line before the combined verdict.
                    if (httpOk) {
                        owner.owner.onLogReceived("HTTP 测试可用√")
                    } else {
                        owner.owner.onLogReceived("HTTP 测试可用×")
                    }
                    if (httpsOk) {
                        owner.owner.onLogReceived("HTTPS 测试可用√")
                    } else {
                        owner.owner.onLogReceived("HTTPS 测试可用×")
                    }
                    // The positive verdict needs both probes to succeed, so a single failure
                    // produces the warning.
                    if ((httpsOk && httpOk)) {
                        owner.owner.onLogReceived("\uD83D\uDE00网络连接正常！")
                    } else {
                        owner.owner.onLogReceived("\uD83D\uDE2D网络连接可能受阻,请自行打开网页测试！")
                    }
                    // The server check runs only when vpnStatus.vpn_mode is not "1" and mode_udp_s
                    // has a non-empty value.
                    if (vpnStatus.vpn_mode != "1" && !TextUtils.isEmpty(QzoneClass.读取设置(owner.owner.mContext, "mode_udp_s"))) {
                        owner.owner.onLogReceived("正在检测UDP转发服务器存活 请稍等！")

                        val sb = QzoneClass.读取设置(owner.owner.mContext, "GostHostCfg")
                        if (!TextUtils.isEmpty(sb)) {
                            if (sb.contains("cns://")) {
                                owner.owner.TestCnsServer()
                            } else {
                                owner.owner.TestGostServer()
                            }
                        } else {
                            owner.owner.TestGostServer()
                        }


                    }
                }

}
