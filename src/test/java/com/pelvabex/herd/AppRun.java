package com.pelvabex.herd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import flash.electric.backend.PushBackendServer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start command and the tests share: the backend stand-in, permissions granted as a user
 * would, waiting for the app's background work, and reading the screen.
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
    public static Intent signUp(final LoginActivity login, String number) throws Exception {
        login.findViewById(R.id.phone_button).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 2000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(android.R.id.edit)).setText(number);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] home = {null};
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent next = nextStarted(login); next != null && home[0] == null; next = nextStarted(login))
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(HomeActivity.class.getName()))
                        home[0] = next;
                return home[0] != null;
            }
        }, 10000);
        return home[0];
    }
}
