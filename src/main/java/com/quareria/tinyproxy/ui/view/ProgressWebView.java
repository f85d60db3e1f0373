/*
 * A WebView that draws its own thin horizontal progress bar along its visible top edge and can
 * copy the page title into a TextView passed to setTitle. The inner chrome client drives both:
 * title callbacks update the TextView, and progress callbacks update, show or hide the bar.
 * onScrollChanged moves the bar with the scroll offset, so it stays in view.
 */
package com.quareria.tinyproxy.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quareria.tinyproxy.R;

public class ProgressWebView extends WebView {

    private ProgressBar progressbar = null;
    private TextView TitleView = null;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        progressbar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        // WebView lays out its children as an AbsoluteLayout, so this places the bar at x 0 and y
        // 0, full width and 10 px tall.
        progressbar
                .setLayoutParams(new AbsoluteLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 10, 0, 0));// 设置进度条的高度和位置

        // Newer releases use the theme-aware getDrawable, and older ones fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            progressbar.setProgressDrawable(context.getResources()
                    .getDrawable(R.drawable.progress_bar_states, null));// 设置进度条的形状
        } else {
            progressbar.setProgressDrawable(context.getResources()
                    .getDrawable(R.drawable.progress_bar_states));// 设置进度条的形状
        }
        addView(progressbar);

        // If setWebChromeClient is called again later, this client is replaced and both the bar
        // and the title stop updating.
        setWebChromeClient(new WebChromeClient());
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
    }

    public void setTitle(TextView TitleView) {
        this.TitleView = TitleView;
    }

    public class WebChromeClient extends android.webkit.WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (TitleView != null) {
                TitleView.setText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden, and any lower value shows it again, so loading the next
            // page brings it back.
            if (newProgress == 100) {
                progressbar.setVisibility(GONE);
            } else {
                if (progressbar.getVisibility() == GONE)
                    progressbar.setVisibility(VISIBLE);
                progressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Child positions are in content coordinates, so the bar is moved to the scroll offset:
        // after scrolling down 300 px it sits at y 300, at the visible top.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar
                .getLayoutParams();
        lp.x = l;
        lp.y = t;
        progressbar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
