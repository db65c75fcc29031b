// Stand-in for the Compressor library 1.x (not served): compressToFile decodes the image,
// scales it down to fit the maximum width and height (keeping its aspect ratio and turning it
// upright by its EXIF orientation), and re-encodes it in the chosen format and quality into the
// destination folder under the same file name.
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Compressor {

    private final float maxWidth;
    private final float maxHeight;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    private final String destinationDirectoryPath;

    private Compressor(Builder builder) {
        maxWidth = builder.maxWidth;
        maxHeight = builder.maxHeight;
        compressFormat = builder.compressFormat;
        quality = builder.quality;
        destinationDirectoryPath = builder.destinationDirectoryPath;
    }

    /** A compressor with the defaults: 612x816, JPEG, quality 80, into the cache's "images" folder. */
    public static Compressor getDefault(Context context) {
        return new Builder(context).build();
    }

    /**
     * Answers the compressed copy. A file that does not decode as an image is answered as it is,
     * so the caller's later steps (showing or uploading it) meet the problem themselves.
     */
    public File compressToFile(File file) {
        Bitmap bitmap = decodeScaled(file);
        if (bitmap == null) {
            return file;
        }
        File folder = new File(destinationDirectoryPath);
        if (!folder.exists() && !folder.mkdirs()) {
            bitmap.recycle();
            throw new IllegalStateException("Cannot create " + folder);
        }
        File target = new File(folder, file.getName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            if (!bitmap.compress(compressFormat, quality, out)) {
                throw new IOException("the bitmap did not encode as " + compressFormat);
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + target, e);
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return target;
    }

    private Bitmap decodeScaled(File file) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // The orientation says which way the stored pixels must turn; a quarter turn swaps
        // width and height, so the limits apply to the upright size.
        int degrees = rotationOf(path);
        int uprightWidth = (degrees % 180 == 0) ? width : height;
        int uprightHeight = (degrees % 180 == 0) ? height : width;

        // Halve while the next halving still stays at or above the limits.
        int sample = 1;
        while (uprightWidth / (sample * 2) >= maxWidth && uprightHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }

        int decodedWidth = (degrees % 180 == 0) ? decoded.getWidth() : decoded.getHeight();
        int decodedHeight = (degrees % 180 == 0) ? decoded.getHeight() : decoded.getWidth();
        float scale = Math.min(1f, Math.min(maxWidth / decodedWidth, maxHeight / decodedHeight));
        if (scale >= 1f && degrees == 0) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    private static int rotationOf(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static class Builder {
        private float maxWidth = 612.0f;
        private float maxHeight = 816.0f;
        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private int quality = 80;
        private String destinationDirectoryPath;

        public Builder(Context context) {
            destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "images";
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setDestinationDirectoryPath(String destinationDirectoryPath) {
            this.destinationDirectoryPath = destinationDirectoryPath;
            return this;
        }

        public Compressor build() {
            return new Compressor(this);
        }
    }
}
