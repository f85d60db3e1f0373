/*
 * Lists AngConfigManager.configs.subItem, one row per subscription showing remarks, url and an
 * enable box. A single dialog built in openSubDialog handles both adding and editing. Its buttons
 * change the list in place, tell the adapter which rows changed, and then store the whole config
 * through AngConfigManager.storeConfigFile. The adapter reads the list on every call, so each
 * change shows up as soon as a notify call runs.
 */
package com.quareria.tinyproxy.ui

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.adapter.DividerItemDecoration
import com.quareria.tinyproxy.dto.AngConfig
import com.quareria.tinyproxy.util.AngConfigManager

/**
 * Keeps the subscription list, AngConfigManager.configs.subItem: add, edit, delete and switch
 * entries on or off. Every change is stored at once.
 */
class SubSettingActivity : BaseActivity() {
    private val adapter = SubAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_setting)
        val toolbar = findViewById<Toolbar>(R.id.sub_toolbar)
        toolbar.title = getString(R.string.ui_sub_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val recyclerView = findViewById<RecyclerView>(R.id.sub_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        recyclerView.adapter = adapter
        // Passing -1 opens the add form.
        findViewById<View>(R.id.sub_add).setOnClickListener { openSubDialog(-1) }
    }

    /**
     * The add dialog when position is -1, otherwise the edit dialog of that row, with delete.
     */
    private fun openSubDialog(position: Int) {
        // subItems is the live list; the button handlers below change it directly when they run.
        val subItems = AngConfigManager.configs.subItem
        val remarks = EditText(this)
        remarks.setSingleLine(true)
        remarks.setTextColor(Color.BLACK)
        remarks.setHint(R.string.ui_sub_remarks)
        val url = EditText(this)
        url.setSingleLine(true)
        url.setTextColor(Color.BLACK)
        url.setHint(R.string.ui_sub_url)
        // In edit mode both fields start with the row's current values.
        if (position >= 0) {
            remarks.setText(subItems[position].remarks)
            url.setText(subItems[position].url)
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // Padding values are in pixels, not dp.
        layout.setPadding(48, 16, 48, 0)
        layout.addView(remarks)
        layout.addView(url)
        val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(if (position >= 0) R.string.ui_sub_edit else R.string.ui_sub_add)
                .setView(layout)
                .setPositiveButton(R.string.btn_ok) { _, _ ->
                    if (position >= 0) {
                        // Both fields are trimmed, and an empty remarks or url is accepted as it
                        // is.
                        subItems[position].remarks = remarks.text.toString().trim()
                        subItems[position].url = url.text.toString().trim()
                        adapter.notifyItemChanged(position)
                    } else {
                        // A new entry is built from the current time in milliseconds as text, the
                        // trimmed fields and true. It goes at the end of the list, so with two
                        // existing entries it lands at position 2, the value passed to
                        // notifyItemInserted.
                        subItems.add(AngConfig.SubItemBean(System.currentTimeMillis().toString(),
                                remarks.text.toString().trim(), url.text.toString().trim(), true))
                        adapter.notifyItemInserted(subItems.size - 1)
                    }
                    // The store runs after either branch, only when OK is pressed; Cancel changes
                    // nothing.
                    AngConfigManager.storeConfigFile()
                }
                .setNegativeButton(R.string.btn_cancel, null)
        if (position >= 0) {
            // Delete is offered only when editing an existing row.
            builder.setNeutralButton(R.string.ui_btn_delete) { _, _ ->
                subItems.removeAt(position)
                // A full refresh is used because every later row moves up one place.
                adapter.notifyDataSetChanged()
                AngConfigManager.storeConfigFile()
            }
        }
        builder.show()
    }

    private inner class SubAdapter : RecyclerView.Adapter<SubViewHolder>() {
        override fun getItemCount(): Int = AngConfigManager.configs.subItem.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubViewHolder {
            return SubViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recycler_sub_setting, parent, false))
        }

        override fun onBindViewHolder(holder: SubViewHolder, position: Int) {
            val item = AngConfigManager.configs.subItem[position]
            holder.remarks.text = item.remarks
            holder.url.text = item.url
            // The listener is cleared first, so setting the state of a recycled holder does not
            // fire a write.
            holder.enable.setOnCheckedChangeListener(null)
            holder.enable.isChecked = item.enable
            holder.enable.setOnCheckedChangeListener { _, isChecked ->
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    AngConfigManager.configs.subItem[pos].enable = isChecked
                    AngConfigManager.storeConfigFile()
                }
            }
            holder.itemView.setOnClickListener {
                val pos = holder.adapterPosition
                // Tapping a row opens the edit dialog for its current position.
                if (pos != RecyclerView.NO_POSITION) openSubDialog(pos)
            }
        }
    }

    private class SubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val remarks: TextView = itemView.findViewById(R.id.sub_remarks)
        val url: TextView = itemView.findViewById(R.id.sub_url)
        val enable: CheckBox = itemView.findViewById(R.id.sub_enable)
    }
}
