/*
 * Reveals text one character at a time. animateText stores the text and posts characterAdder,
 * which shows a longer prefix on each run and reposts itself after mDelay.
 */
package com.app.gdca.customview

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.TextView

/**
 * Custom implementation of typewriter.
 */
class Typewriter : TextView {
    private lateinit var mText: CharSequence
    private var mIndex: Int = 0
    private var mDelay: Long = 500 //Default 500ms delay

    private val mHandler = Handler()
    val characterAdder: Runnable = object : Runnable { override fun run() {
        // For "abc" the runs show "", "a", "ab" and "abc". After the fourth run mIndex is 4, which
        // is more than 3, so posting stops and the full text takes four delays.
        this@Typewriter.text = mText.subSequence(0,mIndex++ )
        if (mIndex <= mText.length) {
            mHandler.postDelayed(this, mDelay)
        }
    } }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun animateText(text: CharSequence) {
        mText = text
        mIndex = 0

        setText("")
        // Dropping any pending run first keeps an earlier animation from mixing its prefixes into
        // this one.
        mHandler.removeCallbacks(characterAdder)
        mHandler.postDelayed(characterAdder, mDelay)
    }

    fun setCharacterDelay(millis: Long) {
        mDelay = millis
    }
}
