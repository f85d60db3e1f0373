/*
 * Shows an update prompt that compares the installed version name with the offered one and a
 * notice text, and lets the user download the APK from adds, cancel, or ignore this version. The
 * label of upappaddButton doubles as the download state: the click handler reads it to choose
 * between starting, interrupting or refusing, and the xUtils download callbacks rewrite it on
 * success or error. A finished download goes to openFile for installation, while a failed one
 * hands adds to QzoneClass after three seconds. Back presses are swallowed, so only the buttons
 * close the dialog.
 */
package com.quareria.tinyproxy.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quareria.tinyproxy.R;
import com.quareria.tinyproxy.core.GetPackageInfo;
import com.quareria.tinyproxy.core.QzoneClass;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppVerDialog extends Dialog  {

    private TextView upappstr = null;
    private TextView upappignoreTextView = null;
    private Button upappaddButton = null;
    private Button upappcanButton = null;
    private ProgressBar download_progress = null;
    private Context context = null;
    private String appver = null;
    private String oldappver = null;
    /**
     * URL of the APK to download; also passed to QzoneClass when the download fails.
     */
    private String adds = null;
    private String gonggao = null;
    /**
     * Handle of the running request, assigned by downloadUpdateApk and null until the first
     * download starts; the interrupt branch of the click handler calls cancel() on it.
     */
    private Callback.Cancelable download = null;

    public AppVerDialog(Context context, String appver, String gonggao, String adds) {
        super(context, R.style.Dialog);

        // Touching outside does not close the dialog, so the user has to pick one of the controls.
        this.setCanceledOnTouchOutside(false);
        this.context = context;
        this.appver = appver;
        // Read once here, so the text compares against the build that is running now.
        this.oldappver = GetPackageInfo.getVersionName(context);
        this.adds = adds;
        this.gonggao = gonggao;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.updateapp_main, null);
        this.setContentView(v);
        init(v);
    }

    public void init(View v) {
        // 初始化控件
        upappstr = v.findViewById(R.id.upappstr);
        upappignoreTextView = v.findViewById(R.id.upappignoreTextView);
        upappaddButton = v.findViewById(R.id.upappaddButton);
        upappcanButton = v.findViewById(R.id.upappcanButton);
        download_progress = v.findViewById(R.id.download_progress);
        // The bar stays hidden until a download is started from the click handler.
        download_progress.setVisibility(View.GONE);
        // The same text is restored when a download is interrupted, so both places must change
        // together.
        upappstr.setText("升级版本号：" + oldappver + " >>> " + appver + "\n" + gonggao);
        /* 响应点击事件 */
        upappaddButton.setOnClickListener(new clickListener());
        upappcanButton.setOnClickListener(new clickListener());
        // setFlags replaces the paint's other flags, which is why anti-aliasing is switched back
        // on on the next line.
        upappignoreTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        upappignoreTextView.getPaint().setAntiAlias(true);
        upappignoreTextView.setOnClickListener(new clickListener());

        /* 设置窗口大小 */
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // The dialog takes 80% of the screen width, e.g. 1080 px wide gives 864 px; the height
        // keeps whatever the window attributes already held.
        lp.width = (int) (d.widthPixels * 0.8);
        w.setAttributes(lp);
    }

    //安装APP
    public void openFile(File file) {
        Log.e("OpenFile", file.getName());
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//安卓7.0无法直接使用
            Uri uri = FileProvider.getUriForFile(context, "com.quareria.tinyproxy.fileprovider", file);
            // NEW_TASK is required because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

    }

    /* 调用xUtils下载APK文件，文件名根据服务器文件名命名 */
    private void downloadUpdateApk(final String url) {
        final String target = Environment.getExternalStorageDirectory() + "/downloads/";
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(target);
        params.setAutoRename(true);
        params.setAutoResume(true);
        params.setCancelFast(true);
        // The returned handle is kept so that tapping the button again can abort the transfer.
        download = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                Toast.makeText(getContext(), "下载完成!开始安装~", Toast.LENGTH_LONG).show();
                // Setting this label makes any later tap on the button show a toast instead of
                // starting another download.
                upappaddButton.setText("下载完成!");
                openFile(result);
                dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The error label locks the button the same way; after 3000 ms the URL is handed
                // to QzoneClass.调用系统浏览器 and the dialog closes.
                upappaddButton.setText("更新错误!");
                upappstr.setText("读取升级文件失败,请稍候重试!");
                Toast.makeText(getContext(), "读取升级文件失败,请稍候重试!3秒后将弹出浏览器尝试下载", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        QzoneClass.调用系统浏览器(context, adds);
                        dismiss();
                    }
                }, 3000);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Cancellation only comes from the click handler, which already resets the views
                // itself.
                System.out.println("onCancelled");
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onStarted() {
                System.out.println("conn..:");
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // The bar's max is the total size, and the percentage is derived from the bar:
                // total 2,000,000 and current 500,000 give a fraction of 0.25, shown as 25 %.
                download_progress.setMax((int) total);
                download_progress.setProgress((int) current);
                float fraction = (float) download_progress.getProgress()
                        / download_progress.getMax();
                int percent = (int) ((fraction) * 100);
                upappstr.setText("下载进度:" + percent + " %");
            }

        });
    }

    /*
     * 拦截BACK键按下事件，按下返回键时不关闭对话框
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event is consumed; auto-repeated events from holding the key
                // fall through to the default handling.
                if (event.getRepeatCount() == 0) {
                    return true;// 不执行父类点击事件
                }
        }
        return super.onKeyDown(keyCode, event);// 继续执行父类其他点击事件
    }

    /* 响应点击事件 */
    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // One listener type serves both buttons and the ignore text, dispatching on the view
            // id.
            switch (v.getId()) {
                case R.id.upappaddButton:
                    // The label is the state: 更新错误! or 下载完成! allows no new attempt, 下载中... means a
                    // request is running and this tap interrupts it, and any other text starts a
                    // download.
                    if (upappaddButton.getText().toString().equals("更新错误!") || upappaddButton.getText().toString().equals("下载完成!")) {
                        Toast.makeText(getContext(), "读取升级文件失败，请稍候重试！", Toast.LENGTH_LONG).show();
                    } else if (upappaddButton.getText().toString().equals("下载中...")) {
                        Toast.makeText(getContext(), "已中断下载...", Toast.LENGTH_LONG).show();
                        if (!download.isCancelled()) {
                            download.cancel();
                        }
                        // Putting the label back to 下载更新 makes the next tap take the start branch
                        // again, and the cancel button is shown once more.
                        upappaddButton.setText("下载更新");
                        download_progress.setProgress(0);
                        download_progress.setVisibility(View.GONE);
                        upappcanButton.setVisibility(View.VISIBLE);
                        upappstr.setText("升级版本号：" + oldappver + " >>> " + appver + "\n" + gonggao);
                    } else {
                        // The views are switched to downloading first, and the cancel button is
                        // hidden, so while a download runs the user can leave only by interrupting
                        // it.
                        download_progress.setVisibility(View.VISIBLE);
                        upappaddButton.setText("下载中...");
                        upappstr.setText("下载进度:0 %");
                        upappcanButton.setVisibility(View.GONE);
                        download_progress.setProgress(0);
                        Toast.makeText(getContext(), "开始下载,再次点击可中断下载..", Toast.LENGTH_LONG).show();
                        downloadUpdateApk(adds);
                    }
                    break;
                case R.id.upappcanButton:
                    dismiss();
                    break;
                case R.id.upappignoreTextView:
                    // Stores the offered version under NO_UPDATE_APP through QzoneClass.保存设置
                    // before closing.
                    QzoneClass.保存设置(context, "NO_UPDATE_APP", appver);
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }


}
