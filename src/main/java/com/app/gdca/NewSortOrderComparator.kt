/*
 * Sorts PostAttribute items ascending by attributes.newSortOrder; an element of any other type
 * throws ClassCastException at the cast.
 */
package com.app.gdca

import com.app.gdca.model.PostAttribute

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class NewSortOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as PostAttribute).attributes.newSortOrder, (o2 as PostAttribute).attributes.newSortOrder)
    }
}
