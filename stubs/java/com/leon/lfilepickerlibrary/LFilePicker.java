// Stand-in for the LFilePicker library's builder, written from this app's callers: a small working
// replacement that opens LFilePickerActivity for a single file; multi mode and icon style are
// accepted and ignored.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

public class LFilePicker {
    private Activity mActivity;
    private String mTitle;
    private String mBackgroundColor;
    private String mNotFoundBooks;
    private String mStartPath;
    private int mRequestCode;

    public LFilePicker withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public LFilePicker withTitle(String title) {
        mTitle = title;
        return this;
    }

    public LFilePicker withBackgroundColor(String color) {
        mBackgroundColor = color;
        return this;
    }

    public LFilePicker withNotFoundBooks(String text) {
        mNotFoundBooks = text;
        return this;
    }

    public LFilePicker withMutilyMode(boolean multiMode) {
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public LFilePicker withStartPath(String path) {
        mStartPath = path;
        return this;
    }

    public LFilePicker withIconStyle(int style) {
        return this;
    }

    /**
     * Opens the picker; the chosen file comes back to onActivityResult as the "paths" list.
     */
    public void start() {
        Intent intent = new Intent(mActivity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_TITLE, mTitle);
        intent.putExtra(LFilePickerActivity.EXTRA_COLOR, mBackgroundColor);
        intent.putExtra(LFilePickerActivity.EXTRA_NOT_FOUND, mNotFoundBooks);
        intent.putExtra(LFilePickerActivity.EXTRA_START_PATH, mStartPath);
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
