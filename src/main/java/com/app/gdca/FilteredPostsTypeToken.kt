/*
 * Keeps the generic type ArrayList<PostData> so Gson can deserialize filtered posts.
 */
package com.app.gdca

import com.app.gdca.model.PostData

internal class FilteredPostsTypeToken : com.google.gson.reflect.TypeToken<ArrayList<PostData>>()
