// Stand-in for the RxMarkdown library (not served): loads the bytes of a markdown image.
package com.yydcdut.rxmarkdown.loader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public interface RxMDImageLoader {
    @Nullable
    byte[] loadSync(@NonNull String url) throws IOException;
}
