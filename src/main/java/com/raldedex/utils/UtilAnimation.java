/*
 * Switches between a progress view and a form view. Where the device supports view property
 * animation, one view fades in while the other fades out; otherwise their visibility is swapped at
 * once.
 */
package com.raldedex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;

public class UtilAnimation {

    /**
     * SHOW / HIDE VIEWS WITH ANIMATION
     **/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void showProgressAnimation(Context context, final View progressStatusView, final View formView, final boolean show) {

        // Build.VERSION.SDK_INT >= API 13 // HONEYCOMB_MR2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // Both fades use the platform's short animation duration.
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible first so the one fading in can be seen; each listener
            // then sets the final visibility, making the view that faded out GONE when its
            // animation ends.
            progressStatusView.setVisibility(View.VISIBLE);
            progressStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            formView.setVisibility(View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
            progressStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
