/*
 * Loads the installed applications on a background thread, sorts them by label and shows each one
 * with a checkbox. The ticked package names live in selected. onCreate fills that set from
 * DPreference before the list loads, and setChecked writes a copy of it back on every change. The
 * adapter reads apps and selected directly, so the list stays empty until the background load
 * hands the sorted list to the UI thread.
 */
package com.quareria.tinyproxy.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.adapter.DividerItemDecoration
import com.quareria.tinyproxy.extension.defaultDPreference

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Lists the installed apps; the ticked package names are kept as "pref_per_app_name_proxy_set" in
 * the app's DPreference, saved on every tick.
 */
class PerAppProxyActivity : BaseActivity() {
    /**
     * Keeps only what a row shows, so binding never calls the package manager.
     */
    private class AppInfo(val label: String, val packageName: String)

    private var apps: List<AppInfo> = emptyList()
    private val selected = HashSet<String>()
    private val adapter = AppAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_per_app_proxy)
        val toolbar = findViewById<Toolbar>(R.id.per_app_toolbar)
        toolbar.title = getString(R.string.ui_per_app_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        /**
         * A missing set leaves selected empty, so no app starts ticked.
         */
        defaultDPreference.getPrefStringSet(PREF_KEY, null)?.let { selected.addAll(it) }
        val recyclerView = findViewById<RecyclerView>(R.id.per_app_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        recyclerView.adapter = adapter
        doAsync {
            val pm = packageManager
            // loadLabel runs for every app here, on the worker thread. Sorting ignores case, so
            // "Mail" comes right before "maps".
            val list = pm.getInstalledApplications(0)
                    .map { AppInfo(it.loadLabel(pm).toString(), it.packageName) }
                    .sortedWith(compareBy<AppInfo, String>(String.CASE_INSENSITIVE_ORDER) { it.label })
            uiThread {
                // apps is swapped only on the UI thread, so the adapter never reads a list that is
                // half built.
                apps = list
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun setChecked(packageName: String, checked: Boolean) {
        if (checked) selected.add(packageName) else selected.remove(packageName)
        // A copy of the set is passed, not the live set.
        defaultDPreference.setPrefStringSet(PREF_KEY, HashSet(selected))
    }

    private inner class AppAdapter : RecyclerView.Adapter<AppViewHolder>() {
        override fun getItemCount(): Int = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return AppViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recycler_per_app, parent, false))
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val app = apps[position]
            holder.name.text = app.label
            holder.packageName.text = app.packageName
            // The listener is cleared before isChecked is set. Otherwise a recycled holder's old
            // listener would fire and write the tick state under the previous app's package name.
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = selected.contains(app.packageName)
            holder.check.setOnCheckedChangeListener { _, isChecked -> setChecked(app.packageName, isChecked) }
            // Tapping anywhere on the row toggles the box, which fires the listener above and
            // saves.
            holder.itemView.setOnClickListener { holder.check.toggle() }
        }
    }

    private class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.app_name)
        val packageName: TextView = itemView.findViewById(R.id.app_package)
        val check: CheckBox = itemView.findViewById(R.id.app_check)
    }

    companion object {
        private const val PREF_KEY = "pref_per_app_name_proxy_set"
    }
}
