/*
 * Dialog announcing a new app version from an AppVersionInfo. It fills in the title, size and
 * release note, and offers two actions. Update asks UpdateManager.instance to download that
 * version and then closes; close dismisses and asks UpdateManager to postpone. Touching outside
 * does not close it.
 */
package com.evrimex.huixiumei.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evrimex.huixiumei.R;
import com.evrimex.huixiumei.core.UpdateManager;
import com.evrimex.huixiumei.model.AppVersionInfo;
import com.evrimex.huixiumei.utils.StringUtils;

public final class UpdateDialog extends Dialog {

    /**
     * %s receives getVersionName(), e.g. "2.1" gives "发现新版本v2.1可以下载啦!".
     */
    private static final String FORMAT_TITLE = "发现新版本v%s可以下载啦!";
    private static final String FORMAT_SIZE = "新版本大小: %s";

    private final Activity activity;
    private final AppVersionInfo versionInfo;

    private TextView mTitle;
    private TextView mSize;
    private TextView mNote;

    private Button mButtonUpdate;

    public UpdateDialog(final Activity activity, final AppVersionInfo versionInfo) {
        super(activity);

        this.versionInfo = versionInfo;
        this.activity = activity;

        View view = View.inflate(activity, R.layout.widget_update, null);

        setContentView(view);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full-width window on a transparent background, with its height set by widget_update.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(layoutParams);

        mTitle = (TextView) view.findViewById(R.id.update_text_title);
        mSize = (TextView) view.findViewById(R.id.update_text_size);
        mNote = (TextView) view.findViewById(R.id.update_text_note);

        mButtonUpdate = (Button) view.findViewById(R.id.update_button_update);
        mButtonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same versionInfo the dialog shows, so the download matches the
                // displayed title and size.
                UpdateManager.instance.download(versionInfo);
                dismiss();
            }
        });

        Button mButtonClose = (Button) view.findViewById(R.id.update_button_close);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The argument is 60 × 24 × 30 = 43200, in whatever unit UpdateManager.delay
                // takes.
                UpdateManager.instance.delay(60 * 24 * 30);
            }
        });

        mTitle.setText(String.format(FORMAT_TITLE, versionInfo.getVersionName()));
        // prettySize turns the numeric size into text, e.g. 5242880 gives "5.00M"; zero or a
        // negative size shows "0M".
        mSize.setText(String.format(FORMAT_SIZE, StringUtils.prettySize(versionInfo.getSize())));
        mNote.setText(versionInfo.getNote());
    }

}
