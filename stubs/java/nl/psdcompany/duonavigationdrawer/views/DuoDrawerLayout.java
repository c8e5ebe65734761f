// Stands in for duo-navigation-drawer's DuoDrawerLayout: a menu child (tag "menu") under a content child (tag "content") that slides aside.
package nl.psdcompany.duonavigationdrawer.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DuoDrawerLayout extends FrameLayout {
    private View menu, content;
    private float offset;
    private boolean open;
    private ValueAnimator animator;
    private DrawerLayout.DrawerListener listener;

    public DuoDrawerLayout(Context context) {
        this(context, null);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menu = findViewWithTag("menu");
        content = findViewWithTag("content");
        if (content != null) content.bringToFront();
        if (menu != null) menu.setVisibility(INVISIBLE);
    }

    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        this.listener = listener;
    }

    public boolean isDrawerOpen() {
        return open;
    }

    public void openDrawer() {
        slideTo(true);
    }

    public void closeDrawer() {
        slideTo(false);
    }

    private void slideTo(final boolean opening) {
        if (opening == open || content == null) return;
        open = opening;
        if (animator != null) animator.cancel();
        if (menu != null) menu.setVisibility(VISIBLE);
        if (listener != null) listener.onDrawerStateChanged(DrawerLayout.STATE_SETTLING);
        animator = ValueAnimator.ofFloat(offset, opening ? 1 : 0).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setOffset((Float) a.getAnimatedValue());
                if (a.getAnimatedFraction() < 1 || open != opening) return;
                if (!opening && menu != null) menu.setVisibility(INVISIBLE);
                if (listener == null) return;
                listener.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
                if (opening) listener.onDrawerOpened(menu);
                else listener.onDrawerClosed(menu);
            }
        });
        animator.start();
    }

    private void setOffset(float f) {
        offset = f;
        float scale = 1 - 0.2f * f;
        content.setScaleX(scale);
        content.setScaleY(scale);
        content.setTranslationX(0.65f * getWidth() * f);
        if (listener != null) listener.onDrawerSlide(menu, f);
    }

    /** While open, a touch on the slid-aside content closes the drawer. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No swipe is tracked, so the drawer opens only through openDrawer, whereas the library
        // also opens and closes it when the user drags.
        if (!open || content == null) return false;
        Rect r = new Rect();
        content.getHitRect(r);
        return r.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!open) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) closeDrawer();
        return true;
    }
}
