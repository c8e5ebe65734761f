/*
 * Stateless helpers that open other apps through implicit intents (browser, email chooser and
 * dialer) using the caller's Context. Others restyle text: they replace link spans with ones drawn
 * without underline, or blur a TextView's text.
 */
package com.app.gdca.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.net.Uri
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

object Utils {

    fun loadWebsite(mContext: Context, website: String) {
        var website = website
        if (!website.contains("http"))
            website = "http://$website"
        Log.v("IDM", "URL LINK : $website")
        val websiteUri = Uri.parse(website)
        val browserIntent = Intent(Intent.ACTION_VIEW, websiteUri)
        mContext.startActivity(browserIntent)
    }

    fun loadEmail(mContext: Context, email: String, subject: String, emailText: String, bmpUri: Uri?) {
        // SENDTO with a mailto: URI limits the handlers to email apps.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText)
        // An attachment is added only when a Uri is given.
        if (bmpUri != null) emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
        try {
            mContext.startActivity(Intent.createChooser(emailIntent, ""))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }

    }

    fun loadCall(mContext: Context, number: String) {
        val call = Intent(Intent.ACTION_DIAL)
        // Trims spaces and control characters, then percent-encodes the number. ACTION_DIAL only
        // fills in the dialer and places no call.
        call.data = Uri.parse("tel:" + Uri.encode(number.trim { it <= ' ' }))
        call.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mContext.startActivity(call)
    }

    fun removeUnderlines(p_Text: Spannable) {
        val spans = p_Text.getSpans(0, p_Text.length, URLSpan::class.java)

        // Each link span is removed and re-set over the same range, so it keeps its URL and stays
        // clickable but loses its underline.
        for (span in spans) {
            val start = p_Text.getSpanStart(span)
            val end = p_Text.getSpanEnd(span)
            p_Text.removeSpan(span)
            val url = span.url
            p_Text.setSpan(URLSpanNoUnderline(url), start, end, 0)
        }
    }

    /**
     * The super call applies the usual link styling, and then only the underline is turned off.
     */
    class URLSpanNoUnderline(p_Url: String) : URLSpan(p_Url) {
        override fun updateDrawState(p_DrawState: TextPaint) {
            super.updateDrawState(p_DrawState)
            p_DrawState.isUnderlineText = false
        }
    }

    fun applyBlurMaskFilter(tv: TextView, style: BlurMaskFilter.Blur) {
        // The radius is a quarter of the text size in pixels, so 40px text gives a blur radius of
        // 10.
        val radius = tv.textSize / 4
        val filter = BlurMaskFilter(
                radius,
                style
        )

        // BlurMaskFilter is not drawn under hardware acceleration, so the view needs a software
        // layer.
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        tv.paint.maskFilter = filter
    }

}
