/*
 * Sorts Attributes ascending by category id; a null or non-Attributes element throws instead of
 * comparing.
 */
package com.app.gdca.fragments

import com.app.gdca.model.Attributes

class AttributesByCategoryId<T> : Comparator<T?> {
    override fun compare(o1: T?, o2: T?): Int {
        val item1 = o1 as Attributes?
        val item2 = o2 as Attributes?
        return compareValues(item1!!.category.id, item2!!.category.id)
    }
}
