// Stands in for CircularReveal's SupportAnimator: a circular reveal built on android.view.ViewAnimationUtils when started.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class SupportAnimator {
    public interface AnimatorListener {
        void onAnimationStart();
        void onAnimationEnd();
        void onAnimationCancel();
        void onAnimationRepeat();
    }

    private final View view;
    private final int cx, cy;
    private final float startRadius, endRadius;
    private Interpolator interpolator;
    private long duration = -1;
    private final List<AnimatorListener> listeners = new ArrayList<>();

    SupportAnimator(View view, int cx, int cy, float startRadius, float endRadius) {
        this.view = view;
        this.cx = cx;
        this.cy = cy;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }

    /** The same reveal run backwards (radii swapped). */
    public SupportAnimator reverse() {
        SupportAnimator r = new SupportAnimator(view, cx, cy, endRadius, startRadius);
        r.interpolator = interpolator;
        r.duration = duration;
        return r;
    }

    public void start() {
        // The platform reveal is built only here, at start, and needs Android 5.0 (API 21) or
        // later, whereas the CircularReveal library also draws its own reveal on older versions.
        Animator a = android.view.ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, endRadius);
        if (interpolator != null) a.setInterpolator(interpolator);
        if (duration >= 0) a.setDuration(duration);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimatorListener l : listeners) l.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (AnimatorListener l : listeners) l.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (AnimatorListener l : listeners) l.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (AnimatorListener l : listeners) l.onAnimationRepeat();
            }
        });
        a.start();
    }
}
