/*
 * Shows each entry of TinyConfigManager.configs.tiny as a row, marks the row whose position equals
 * configs.index, and lets the user pick, edit, drag and swipe rows. Every change to the list or
 * the index is written back at once: the whole configs object goes to QzoneClass.保存设置 as JSON
 * under "TINY_CONFIG", and the index as text under "INDEX_CONFIG". Drags arrive through onItemMove
 * and swipes through onItemDismiss, from ItemTouchHelperAdapter. The list and the index must
 * always change together, because both the selection mark and the stored index are read by
 * position.
 */
package com.quareria.tinyproxy.ui

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quareria.tinyproxy.AppConfig
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.helper.ItemTouchHelperAdapter
import com.quareria.tinyproxy.helper.ItemTouchHelperViewHolder
import com.quareria.tinyproxy.util.TinyConfigManager
import com.google.gson.Gson

import java.util.Collections

/**
 * The config list of the main screen. Rows are read from TinyConfigManager.configs on every call,
 * because setTinyConfig replaces that object.
 */
class MainRecyclerAdapter(val activity: TinyActivity) : RecyclerView.Adapter<MainRecyclerAdapter.MainViewHolder>(),
        ItemTouchHelperAdapter {

    /**
     * The count follows the live list, so a replaced configs object is picked up as soon as a
     * notify call runs.
     */
    override fun getItemCount(): Int = TinyConfigManager.configs.tiny.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recycler_main, parent, false))
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val bean = TinyConfigManager.configs.tiny[position]
        holder.name.text = bean.name
        // A row with an empty path shows its type instead: tiny entries read "Tiny", vmess entries
        // "V2ray" and any other type "custom".
        holder.path.text = if (!TextUtils.isEmpty(bean.path)) bean.path else when (bean.type) {
            AppConfig.EConfigType.tiny -> "Tiny"
            AppConfig.EConfigType.vmess -> "V2ray"
            else -> "custom"
        }
        // At most one row is marked; an index of -1, or one past the end of the list, marks none.
        holder.selected.visibility = if (position == TinyConfigManager.configs.index) View.VISIBLE else View.INVISIBLE
        // The position is taken at click time, since drags and swipes move rows after binding.
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // Picking a row stores the index and that entry's path under "FilePath", then saves
            // the whole list.
            TinyConfigManager.configs.index = pos
            QzoneClass.保存设置(activity, "INDEX_CONFIG", pos.toString())
            QzoneClass.保存设置(activity, "FilePath", TinyConfigManager.configs.tiny[pos].path)
            saveConfigs()
            // A full refresh is needed because two rows change: the old selection loses its mark
            // and the new one gains it.
            notifyDataSetChanged()
        }
        holder.edit.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // The path goes to the editor through the "EditFilePath" setting, which is written
            // before startActivity; the Intent carries no extra.
            QzoneClass.保存设置(activity, "EditFilePath", TinyConfigManager.configs.tiny[pos].path)
            activity.startActivity(Intent(activity, EditorActivity::class.java))
        }
    }

    /**
     * Safe to call from a background thread: the refresh runs on the UI thread.
     */
    fun updateConfigList() {
        activity.runOnUiThread { notifyDataSetChanged() }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        val list = TinyConfigManager.configs.tiny
        // The row moves by adjacent swaps, so every row between the two positions shifts one
        // place. For example, moving 1 to 3 in [A,B,C,D] swaps 1 and 2, then 2 and 3, giving
        // [A,C,D,B].
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) Collections.swap(list, i, i + 1)
        } else {
            for (i in fromPosition downTo toPosition + 1) Collections.swap(list, i, i - 1)
        }
        // The selection follows its row; rows between the two positions shift by one.
        val index = TinyConfigManager.configs.index
        // Continuing the example of moving 1 to 3: an index of 1 becomes 3, an index of 2 (row C)
        // becomes 1, and an index of 0 stays 0.
        if (index == fromPosition) {
            TinyConfigManager.configs.index = toPosition
        } else if (fromPosition < toPosition && index in (fromPosition + 1)..toPosition) {
            TinyConfigManager.configs.index = index - 1
        } else if (toPosition < fromPosition && index in toPosition until fromPosition) {
            TinyConfigManager.configs.index = index + 1
        }
        // List and index are stored on every call, so the saved order always matches what is on
        // screen.
        saveConfigs()
        QzoneClass.保存设置(activity, "INDEX_CONFIG", TinyConfigManager.configs.index.toString())
        // The moved row keeps its view, so its selection mark moves with it without a rebind.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onItemDismiss(position: Int) {
        TinyConfigManager.configs.tiny.removeAt(position)
        val index = TinyConfigManager.configs.index
        // Removing the selected row leaves no selection (-1). Removing a row above it moves the
        // index down one, so removing 0 with index 2 gives 1. Removing a row below leaves the
        // index as it is.
        if (index == position) {
            TinyConfigManager.configs.index = -1
        } else if (index > position) {
            TinyConfigManager.configs.index = index - 1
        }
        saveConfigs()
        QzoneClass.保存设置(activity, "INDEX_CONFIG", TinyConfigManager.configs.index.toString())
        notifyItemRemoved(position)
    }

    private fun saveConfigs() {
        // The whole configs object, both the list and the index, is serialized with a new Gson on
        // each call.
        QzoneClass.保存设置(activity, "TINY_CONFIG", Gson().toJson(TinyConfigManager.configs))
    }

    /**
     * Holds the four views of a row. onItemSelected greys the row and onItemClear sets it back to
     * transparent; both are called through ItemTouchHelperViewHolder.
     */
    class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val path: TextView = itemView.findViewById(R.id.tv_path)
        val selected: TextView = itemView.findViewById(R.id.tv_selected)
        val edit: TextView = itemView.findViewById(R.id.tv_edit)

        override fun onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY)
        }

        override fun onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
