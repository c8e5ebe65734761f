/*
 * Keeps the generic type ArrayList<PostData> so Gson can deserialize post lists.
 */
package com.app.gdca

import com.app.gdca.model.PostData

internal class AllPostsTypeToken : com.google.gson.reflect.TypeToken<ArrayList<PostData>>()
