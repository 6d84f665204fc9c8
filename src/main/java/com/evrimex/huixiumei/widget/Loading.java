/*
 * Non-cancellable dialog showing a spinning image. The constructor builds a transparent square
 * window and a looping rotation animator. show and dismiss resume and pause that animator around
 * the dialog's own visibility.
 */
package com.evrimex.huixiumei.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evrimex.huixiumei.R;

public final class Loading extends Dialog {

    private ObjectAnimator loadingObjectAnimator;

    public Loading(Context context) {
        super(context);

        View view = View.inflate(context, R.layout.widget_loading, null);
        ImageView loadingImageView = (ImageView) view.findViewById(R.id.loading_image);

        setContentView(view);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Both sides are a quarter of the screen width, e.g. a 1080 px wide screen gives a 270 px
        // square.
        layoutParams.height = layoutParams.width = (window.getWindowManager().getDefaultDisplay().getWidth() * 25) / 100;
        layoutParams.alpha = 1;
        layoutParams.gravity = Gravity.CENTER;

        // Removes dimming and blurring so the content behind stays visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        window.setAttributes(layoutParams);

        // One linear turn from 0 to 359 degrees each second, repeating forever.
        loadingObjectAnimator = ObjectAnimator.ofFloat(loadingImageView, "rotation", 0, 359);
        loadingObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingObjectAnimator.setInterpolator(new LinearInterpolator());
        loadingObjectAnimator.setDuration(1000);
        loadingObjectAnimator.start();
        // Started and then paused at once so that show can resume it; pause is ignored on an
        // animator that has not started.
        loadingObjectAnimator.pause();
    }

    @Override
    public void show() {
        loadingObjectAnimator.resume();
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        loadingObjectAnimator.pause();
    }

}
