package com.pelvabex.herd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import flash.electric.backend.PushBackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start command and the tests share: the backend stand-in, permissions granted as a user
 * would, waiting for the app's background work, reading the screen and the database, opening and
 * closing activities, pictures, the device's contacts and notifications.
 */
public final class AppRun {

    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the push backend stand-in and grants the manifest's dangerous permissions. */
    public static void start() throws Exception {
        PushBackendServer.start();
        PackageManager pm = app().getPackageManager();
        PackageInfo info = pm.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        List<String> dangerous = new ArrayList<>();
        for (String permission : info.requestedPermissions) {
            try {
                PermissionInfo p = pm.getPermissionInfo(permission, 0);
                if ((p.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                    dangerous.add(permission);
            } catch (PackageManager.NameNotFoundException e) {
                dangerous.add(permission);
            }
        }
        shadowOf(app()).grantPermissions(dangerous.toArray(new String[0]));
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }

    /** Idles for a while, so that work started by what was just done can finish. */
    public static void settle(long millis) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    /** The next activity that the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the visible TextViews (buttons included), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the launcher, LoginActivity, and lets its version check answer. */
    public static LoginActivity login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle(300);
        return login;
    }

    /**
     * Signs up by phone as a user would: the phone button, the number typed into the Digits prompt,
     * then the backend, the contact upload and the sync, until HomeActivity is started. Answers the
     * intent that starts Home, or null when it was not started.
     */
    public static Intent signUp(LoginActivity login, String number) throws Exception {
        enterNumber(login, number);
        return started(login, HomeActivity.class, 10000);
    }

    /** Taps the phone button and types the number into the Digits prompt, as a user would. */
    public static void enterNumber(LoginActivity login, String number) throws Exception {
        login.findViewById(R.id.phone_button).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(android.R.id.edit)).setText(number);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits until the activity starts one of the given type (any type when null), passing over
     * others. Answers its intent, or null when none was started in time.
     */
    public static Intent started(Activity from, Class<? extends Activity> type, long millis) throws Exception {
        final Intent[] found = {null};
        idleUntil(() -> {
            for (Intent next; found[0] == null && (next = nextStarted(from)) != null; )
                if (type == null || next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                    found[0] = next;
            return found[0] != null;
        }, millis);
        return found[0];
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts an activity as the system would, up to resumed; closeAll ends it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Ends an opened activity's life, as the system does once it has finished. */
    public static void close(Activity activity) {
        for (ActivityController<?> controller : new ArrayList<>(opened))
            if (controller.get() == activity) {
                opened.remove(controller);
                controller.pause().stop().destroy();
            }
    }

    /** Destroys the activities a test opened, so that no window of theirs lives on into the next. */
    public static void closeAll() {
        List<ActivityController<?>> all = new ArrayList<>(opened);
        opened.clear();
        for (ActivityController<?> controller : all)
            controller.pause().stop().destroy();
    }

    /** The value at path, read through the app's own database; null when absent. */
    public static Object read(String path) throws Exception {
        final Object[] value = {null};
        final boolean[] done = {false};
        App.gif().fReference.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        idleUntil(() -> done[0], 2000);
        return value[0];
    }

    /** A flash from one phone to another, keyed as the app keys it: timestamp|from|to. */
    public static Flash flash(String from, String to, String msg, long timestamp) {
        Flash flash = new Flash();
        flash.fromPhone = from;
        flash.toPhone = to;
        flash.msg = msg;
        flash.timestamp = timestamp;
        flash.key = timestamp + "|" + from + "|" + to;
        return flash;
    }

    /** Writes a real JPEG of that size (in any graphics mode); answers the file. */
    public static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The image picker's answer when the user picks these files. */
    public static Intent picked(File... files) {
        ArrayList<Image> images = new ArrayList<>();
        for (File file : files)
            images.add(new Image(images.size() + 1, file.getName(), file.getAbsolutePath()));
        return new Intent().putParcelableArrayListExtra("selectedImages", images);
    }

    /** The size and type of the image served at url, as BitmapFactory reads them. */
    public static BitmapFactory.Options imageBounds(String url) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        return bounds;
    }

    /** The notifications the app has posted. */
    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Installs the device's contacts provider with the given phone book: name, number, name, number... */
    public static Contacts contacts(String... namesAndNumbers) {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (int i = 0; i + 1 < namesAndNumbers.length; i += 2)
            contacts.add(namesAndNumbers[i], namesAndNumbers[i + 1]);
        return contacts;
    }

    /**
     * The device's contacts: a phone book of names and numbers, served as Phone rows, as data rows
     * (data/<id>) and to PhoneLookup (on the number's digits), and the rows the app inserts under its
     * own mimetype.
     */
    public static class Contacts extends ContentProvider {
        /** Name and number of each contact; the data row id of a contact is its place, from 1. */
        public final List<String[]> book = new ArrayList<>();
        public final List<ContentValues> herdRows = new ArrayList<>();

        /** Adds a contact; answers the id of its phone data row. */
        public long add(String name, String number) {
            book.add(new String[]{name, number});
            return book.size();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            if (projection == null)
                projection = new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
            if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI});
                for (String[] contact : book)
                    if (contact[1].replaceAll("\\D", "").equals(path.get(1)))
                        cursor.addRow(new Object[]{contact[0], "content://photo/" + path.get(1)});
                return cursor;
            }
            if (uri.getPath().startsWith(Phone.CONTENT_URI.getPath())) {
                MatrixCursor cursor = new MatrixCursor(projection);
                for (String[] contact : book) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++)
                        row[i] = projection[i].equals(Phone.NUMBER) ? contact[1] : contact[0];
                    cursor.addRow(row);
                }
                return cursor;
            }
            if (path.size() == 2 && path.get(0).equals("data") && path.get(1).matches("\\d+")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mimetype", "DATA1"});
                int id = Integer.parseInt(path.get(1));
                if (id >= 1 && id <= book.size())
                    cursor.addRow(new Object[]{id, Phone.CONTENT_ITEM_TYPE, book.get(id - 1)[1]});
                return cursor;
            }
            if (!uri.getPath().equals(ContactsContract.Data.CONTENT_URI.getPath()))
                return new MatrixCursor(projection);
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
            for (ContentValues herd : herdRows)
                cursor.addRow(new Object[]{herd.getAsString(ContactsContract.Data.DATA1)});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (CD.AB_MIMETYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
                herdRows.add(values);
            return ContentUris.withAppendedId(uri, herdRows.size() + 1000);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
