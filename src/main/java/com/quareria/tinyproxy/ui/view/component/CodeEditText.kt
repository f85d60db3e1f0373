package com.quareria.tinyproxy.ui.view.component

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.AppCompatEditText
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet

import java.util.regex.Pattern

/**
 * The config editor. setTextHighlighted colours the config syntax once, when the text is set.
 */
class CodeEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    fun setTextHighlighted(text: CharSequence?) {
        if (text == null) {
            setText("")
            return
        }
        val spannable = SpannableString(text)
        // Later spans draw over earlier ones, so comments come last and win over everything.
        for ((pattern, color) in RULES) {
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                spannable.setSpan(ForegroundColorSpan(color), matcher.start(1), matcher.end(1),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        setText(spannable)
    }

    companion object {
        private val RULES = listOf(
                // Quoted values: "..." on one line, with backslash escapes.
                Pattern.compile("(\"(?:[^\"\\\\\\n]|\\\\.)*\")") to Color.parseColor("#2E7D32"),
                // Key names: the text before "=" at a line start, e.g. http_ip in http_ip=10.0.0.172;
                Pattern.compile("(?m)^[ \\t]*([A-Za-z_][\\w.]*)[ \\t]*(?==)") to Color.parseColor("#1565C0"),
                // JSON keys: a quoted name followed by ":".
                Pattern.compile("(\"[^\"\\n]*\")[ \\t]*(?=:)") to Color.parseColor("#1565C0"),
                // Placeholders such as [M] [U] [V] [H].
                Pattern.compile("(\\[\\w+\\])") to Color.parseColor("#C62828"),
                // Comment lines starting with # or //.
                Pattern.compile("(?m)^([ \\t]*(?:#|//).*)$") to Color.GRAY)
    }
}
