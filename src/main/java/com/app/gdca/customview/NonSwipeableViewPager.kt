/*
 * Shows pages that the user cannot swipe, so a page changes only when code selects it, and each
 * such change animates over a fixed time. Both constructors swap the pager's private scroller for
 * MyScroller, whose startScroll ignores the duration it is asked for.
 */
package com.app.gdca.customview

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

class NonSwipeableViewPager : ViewPager {
    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }

    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private fun setMyScroller() {
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, MyScroller(context))
        } catch (e: Exception) {
            // If the field lookup or assignment fails, the exception is only printed, and the
            // pager keeps its own scroller and its computed durations.
            e.printStackTrace()
        }

    }

    /**
     * Returning false from both handlers means a touch never starts a drag, and the events are
     * left unconsumed for other views.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = false
    override fun onTouchEvent(event: MotionEvent) = false

    /**
     * Scroller that always uses a fixed page change duration
     */
    inner class MyScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // 350 ms replaces whatever duration the pager computed, so a jump of several pages
            // takes as long as a jump of one.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }
}
