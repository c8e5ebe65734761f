/*
 * Keeps the generic type ArrayList<Product> so Gson can deserialize product attribute lists.
 */
package com.app.gdca

import com.app.gdca.model.Product

internal class ProductAttributesTypeToken : com.google.gson.reflect.TypeToken<ArrayList<Product>>()
