/*
 * Keeps the generic type ArrayList<PostData> so Gson can deserialize favorite posts.
 */
package com.app.gdca

import com.app.gdca.model.PostData

internal class FavoritePostsTypeToken : com.google.gson.reflect.TypeToken<ArrayList<PostData>>()
