// Stand-in for Glide's RequestOptions (not served here): only the placeholder.
package com.bumptech.glide.request;

import android.graphics.drawable.Drawable;

public class RequestOptions {

    public int placeholderId;
    public Drawable placeholderDrawable;

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions placeholder(Drawable drawable) {
        placeholderDrawable = drawable;
        return this;
    }
}
