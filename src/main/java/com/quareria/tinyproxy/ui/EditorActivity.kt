/*
 * Lets the user edit a config text file in a code editor view and writes it back when leaving.
 * onCreate wires the views and a row of symbol buttons, reads the stored path through
 * QzoneClass.读取设置 under "EditFilePath", then calls readLoader, which loads the text off the main
 * thread and falls back to the bundled asset demo.conf when the result is empty. Both the back key
 * and the mTextView button go through saveData, which copies the editor text, writes it in the
 * background and finishes the activity on the UI thread. filePath and configs carry the state
 * between these steps.
 */
package com.quareria.tinyproxy.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.ui.view.component.CodeEditText

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EditorActivity : AppCompatActivity(),View.OnClickListener {

    private val mContext: Context = this@EditorActivity

    // 存储路径
    var filePath: String? = null
    // 内容
    var configs: String? = null
    // 页头
    private var appTextView: TextView? = null
    // 编辑器
    var fileContent: CodeEditText? = null
    //OK
    private var mTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editor_main)
        appTextView = findViewById(R.id.AppTextView)
        mTextView = findViewById(R.id.mTextView)
        fileContent = findViewById(R.id.fileContent)
        appTextView!!.text = getString(R.string.menu_item_editor)

        // 循环添加特殊符号的点击事件
        val mListener = View.OnClickListener { view ->
            fileContent!!.text.insert(fileContent!!.selectionStart, (view as TextView).text.toString())
        }

        // Each child of symbolLayout gets the same listener, which inserts that child's own text
        // at the editor's cursor, so every child must be a TextView or the cast fails on click.
        val layout = findViewById<LinearLayout>(R.id.symbolLayout)
        val widgetCount = layout.childCount
        for (index in 0 until widgetCount) {
            layout.getChildAt(index).setOnClickListener(mListener)
        }

        this.mTextView!!.setOnClickListener(this)
        this@EditorActivity.filePath = QzoneClass.读取设置(this@EditorActivity, "EditFilePath")
        val mFontFace = Typeface.createFromAsset(assets, "fonts/Consolas.ttf")
        this.fileContent!!.typeface = mFontFace
        this.fileContent!!.isSingleLine = false
        readLoader()
    }

    // 读取文本
    private fun readLoader() {
        // The file read and the asset fallback run on a background thread; only the view updates
        // run inside uiThread, after configs has been set.
        doAsync {
            this@EditorActivity.configs = QzoneClass.getConfig(this@EditorActivity.filePath)
            if (TextUtils.isEmpty(this@EditorActivity.configs)) {
                this@EditorActivity.configs = QzoneClass.readAssetsTxt(mContext, "demo.conf")
            }
            uiThread {
                // The editor starts non-focusable so it does not take focus when loaded; the first
                // tap turns on focus in touch mode so editing can begin.
                this@EditorActivity.fileContent!!.isFocusable = false
                this@EditorActivity.fileContent!!.setOnClickListener {
                    this@EditorActivity.fileContent!!.isFocusableInTouchMode=true
                }
                // If both the file and the asset give empty text, the editor is left as it is.
                if (!TextUtils.isEmpty(this@EditorActivity.configs)) {
                    this@EditorActivity.fileContent!!.setTextHighlighted(this@EditorActivity.configs)
                }
            }
        }
    }

    // 保存设置
    private fun saveData() {
        // The text is copied on the UI thread before doAsync, because views must not be read from
        // the background thread.
        this@EditorActivity.configs = this@EditorActivity.fileContent!!.text.toString()
        doAsync {
            // Empty editor text is not written at all, but the activity still closes. With no
            // stored path, QzoneClass.WriteTxtFile is used and the path /tiny/tiny.conf under
            // external storage is then stored under the key "FilePath".
            if (!TextUtils.isEmpty(this@EditorActivity.configs)) {
                if (!TextUtils.isEmpty(this@EditorActivity.filePath)) {
                    QzoneClass.WriteTxtConfig(this@EditorActivity.filePath, this@EditorActivity.configs)
                } else {
                    QzoneClass.WriteTxtFile( this@EditorActivity.configs)
                    filePath = Environment.getExternalStorageDirectory().toString() + "/tiny/tiny.conf"
                    QzoneClass.保存设置(mContext, "FilePath", filePath)
                }
            }
            uiThread {
                this@EditorActivity.finish()
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
            }
        }
    }

    /**
     * Only the first back event (repeatCount 0) saves and is consumed; repeats from a held key
     * fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.repeatCount == 0) {
                saveData()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.mTextView ->saveData()
        }
    }

}
