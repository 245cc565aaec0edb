package com.galmevia.neighborhoods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galmevia.neighborhoods.network.request.AsyncImageRequest;

/**
 * An ImageView that loads its picture from a URL through the image cache.
 */
public class NetworkImageView extends ImageView {
    private AsyncImageRequest request;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drops the picture and any load still running, so a late image can't land here. */
    public void clear() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        setImageBitmap(null);
    }

    public void loadFromUrl(String url) {
        clear();
        request = new AsyncImageRequest(url, this);
        request.makeRequest();
    }
}
