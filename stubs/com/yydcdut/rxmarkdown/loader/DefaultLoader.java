// Stand-in for the RxMarkdown library (not served): the default image loader (http(s), file and
// assets:// addresses).
package com.yydcdut.rxmarkdown.loader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DefaultLoader implements RxMDImageLoader {
    private static final String ASSETS = "assets://";
    private static final String FILE = "file://";

    private final Context mContext;

    public DefaultLoader(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Nullable
    @Override
    public byte[] loadSync(@NonNull String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            in = new URL(url).openStream();
        } else if (url.startsWith(ASSETS)) {
            in = mContext.getAssets().open(url.substring(ASSETS.length()));
        } else if (url.startsWith(FILE)) {
            in = new FileInputStream(url.substring(FILE.length()));
        } else if (url.startsWith("/")) {
            in = new FileInputStream(url);
        } else {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
