/*
 * Keeps the generic type ArrayList<PostData> so Gson can deserialize the user's posts.
 */
package com.app.gdca

import com.app.gdca.model.PostData

internal class MyPostsTypeToken : com.google.gson.reflect.TypeToken<ArrayList<PostData>>()
