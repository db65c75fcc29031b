package com.pelvabex.herd.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers shared by the screens: image loading, the device contacts in the users' key form, and
 * shared images turned into files.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Loads url into view with Glide, showing placeholder (a drawable or colour resource) until it
     * arrives, and when there is no url or the load fails.
     */
    public static void lazyLoadImage(ImageView view, int placeholder, Context context, String url) {
        lazyLoadImage(view, placeholder, context, url, false);
    }

    /**
     * As above; round draws the loaded image cropped to a circle.
     */
    public static void lazyLoadImage(final ImageView view, int placeholder, Context context, String url,
                                     boolean round) {
        if (view == null || context == null) {
            return;
        }
        // Glide refuses to start a load for a destroyed activity.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= 17
                && ((Activity) context).isDestroyed()) {
            return;
        }
        if (url == null || url.trim().length() == 0) {
            // Cancels a load still pending for a recycled view, so it cannot land later.
            Glide.clear(view);
            view.setImageResource(placeholder);
            return;
        }
        if (round) {
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(new BitmapImageViewTarget(view) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource == null) {
                                return;
                            }
                            RoundedBitmapDrawable circle =
                                    RoundedBitmapDrawableFactory.create(view.getResources(), resource);
                            circle.setCircular(true);
                            view.setImageDrawable(circle);
                        }
                    });
        } else {
            // No cross-fade: the circle views draw a bitmap of their drawable and do not redraw
            // through a transition.
            Glide.with(context)
                    .load(url)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .dontAnimate()
                    .into(view);
        }
    }

    /**
     * The phone numbers of the device's contacts in the users' key form, country code followed by
     * the national number (e.g. "919876543210"), as LoginActivity makes User.phone. Numbers that do
     * not parse are left out, duplicates are kept once, in contacts order. Needs READ_CONTACTS.
     */
    public static List<String> getAllContacts(Context context) {
        Set<String> keys = new LinkedHashSet<>();
        String region = defaultRegion(context);
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (cursor.moveToNext()) {
                    String key = phoneKey(cursor.getString(column), region);
                    if (key != null) {
                        keys.add(key);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * The users' key for a dialled number: country code + national number, parsed with region as
     * the default for numbers without a "+". Null when it does not parse.
     */
    public static String phoneKey(String number, String region) {
        if (number == null || number.trim().length() == 0) {
            return null;
        }
        try {
            Phonenumber.PhoneNumber proto = PhoneNumberUtil.getInstance().parse(number, region);
            return String.valueOf(proto.getCountryCode()) + proto.getNationalNumber();
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * The default region for parsing, as the sign-in does: the SIM's country, upper-cased. Without
     * a SIM country, the network's country, then the locale's.
     */
    public static String defaultRegion(Context context) {
        String region = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            region = tm.getSimCountryIso();
            if (region == null || region.length() == 0) {
                region = tm.getNetworkCountryIso();
            }
        }
        if (region == null || region.length() == 0) {
            region = Locale.getDefault().getCountry();
        }
        return region == null ? "" : region.toUpperCase(Locale.US);
    }

    /**
     * For an image shared from a content provider (a uri with an authority), copies the stream into
     * the cache dir and answers that file's uri as a string; any other uri is answered as it is.
     * Null when the stream cannot be read.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && uri.getAuthority() != null) {
            File file = copyToCache(context, uri);
            return file == null ? null : Uri.fromFile(file).toString();
        }
        return uri.toString();
    }

    /**
     * A file path for uri, for code that needs a File: a file uri's path, or for a content uri the
     * path of a copy in the cache dir. Null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            File file = copyToCache(context, uri);
            return file == null ? null : file.getAbsolutePath();
        }
        // "file" uris and bare paths.
        return uri.getPath();
    }

    private static File copyToCache(Context context, Uri uri) {
        File file = new File(context.getCacheDir(),
                "shared_" + Integer.toHexString(uri.toString().hashCode()) + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                copied = true;
            }
        } catch (IOException | SecurityException e) {
            copied = false;
        } finally {
            close(in);
            close(out);
        }
        if (!copied) {
            file.delete();
            return null;
        }
        return file;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
