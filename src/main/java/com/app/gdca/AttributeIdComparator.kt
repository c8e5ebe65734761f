/*
 * Sorts Attributes ascending by id; an element of any other type throws ClassCastException at the
 * cast.
 */
package com.app.gdca

import com.app.gdca.model.Attributes

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class AttributeIdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Attributes).id, (o2 as Attributes).id)
    }
}
