// Stand-in for Glide's RequestBuilder (not served here): shows the placeholder, then the image decoded from a
// file path, content/file URI or (on a background thread) an http(s) URL.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.net.URL;

public final class RequestBuilder<TranscodeType> {

    private final Context context;
    private RequestOptions options = new RequestOptions();
    private Uri model;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public RequestBuilder<TranscodeType> load(String path) {
        model = path == null || path.isEmpty() ? null : path.contains(":") ? Uri.parse(path) : Uri.fromFile(new java.io.File(path));
        return this;
    }

    public RequestBuilder<TranscodeType> load(Uri uri) {
        model = uri;
        return this;
    }

    public void into(ImageView view) {
        // Unlike Glide, this stub keeps no cache and does not cancel the view's earlier request;
        // it tags the view with the Uri and drops any bitmap whose Uri no longer matches,
        // replacing any tag the app had set.
        if (options.placeholderDrawable != null) view.setImageDrawable(options.placeholderDrawable);
        else if (options.placeholderId != 0) view.setImageResource(options.placeholderId);
        if (model == null) return;
        final Uri uri = model;
        view.setTag(uri);
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = uri.getScheme().startsWith("http") ? new URL(uri.toString()).openStream()
                    : context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                android.util.Log.w("Glide", "cannot load " + uri + ": " + e);
            }
            final Bitmap result = bitmap;
            if (result != null) view.post(() -> {
                if (uri.equals(view.getTag())) view.setImageBitmap(result);
            });
        }).start();
    }
}
