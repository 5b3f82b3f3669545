// Stand-in for Glide's RequestManager (not served here).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

public final class RequestManager {

    private final Context context;

    /**
     * Unlike Glide's RequestManager, requests here ignore any lifecycle.
     */
    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context);
    }
}
