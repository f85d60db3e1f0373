/*
 * Holds a response made of a status code plus two lists: per-package traffic entries and overall
 * totals, each kept as a nested data class with mutable fields.
 */
package com.quareria.tinyproxy.gsonbean.chinatelecom

import java.util.ArrayList

data class TrafficConfig(
        var code: Int,
        var detail_data: ArrayList<TrafficBean>,
        var package_data: ArrayList<TrafficBean2>
) {
    /**
     * Amounts and percentages are held as text, not parsed numbers.
     */
    data class TrafficBean(
            var packge_type: Int,
            var top_name: String,
            var name: String,
            var balace: String,
            var used: String,
            var amount: String,
            var percent: String,
            var PackagePercent: String,
            var packageDesc: String,
            var is_infinite: Int,
            var packge_class_typ: Int,
            var is_show_used: Int,
            var useAmount: String,
    )

    data class TrafficBean2(
            var type: Int = 3,
            var total_balance: String,
            var total_used: String,
            var total_Amount: String,
            var is_infinite: Int
    )
}
