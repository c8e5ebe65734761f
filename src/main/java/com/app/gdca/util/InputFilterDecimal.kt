/*
 * Limits typed numbers to at most beforeDecimal digits before the point and afterDecimal digits
 * after it. It builds the text as it would look after the edit and rejects the edit by returning
 * "" if either part is too long. Accepted edits then pass through DigitsKeyListener(false, true),
 * which allows unsigned decimals.
 */
package com.app.gdca.util

import android.text.Spanned
import android.text.method.DigitsKeyListener

class InputFilterDecimal(private var beforeDecimal: Int, private var afterDecimal: Int) :
    DigitsKeyListener(false, true) {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {

        val newTextBuilder = StringBuilder(dest)
        // Puts the incoming text in place of the selected range, giving the text the edit would
        // produce.
        newTextBuilder.replace(dstart, dend, source.toString())
        var newText = newTextBuilder.toString()

        if (newText == ".") {
            // Typing "." into an empty field inserts "0." instead.
            return "0."
        }

        if (newText.indexOf('.') != -1) { // decimal exists

            val integerPart = newText.substring(0, newText.indexOf('.')) // before decimal

            // With beforeDecimal 3, "1234.5" has an integer part of length 4 and is rejected.
            if (integerPart.length > beforeDecimal) {
                return ""
            }

            val fractionPart = newText.substring(newText.indexOf('.') + 1, newText.length) // after decimal

            if (fractionPart.length > afterDecimal) {
                return ""
            }

        } else { // no decimal
            if (newText.length > beforeDecimal) {
                return ""
            }
        }

        // Only length-valid edits reach the normal digit and point filtering.
        return super.filter(source, start, end, dest, dstart, dend)
    }

}
