// Stand-in for the TedPermission library (not served). The real library asks the user; here the
// grants are the ones the system already holds: check() looks at each permission and answers on
// the main thread (posted) with onPermissionGranted() or onPermissionDenied(the missing ones).
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];
    // Kept as given; this stand-in shows no dialogs.
    private CharSequence rationaleMessage;
    private CharSequence deniedMessage;

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setRationaleMessage(int stringRes) {
        return setRationaleMessage(context.getString(stringRes));
    }

    public TedPermission setRationaleMessage(String message) {
        rationaleMessage = message;
        return this;
    }

    public TedPermission setDeniedMessage(int stringRes) {
        return setDeniedMessage(context.getString(stringRes));
    }

    public TedPermission setDeniedMessage(String message) {
        deniedMessage = message;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    public void check() {
        if (listener == null) {
            throw new IllegalArgumentException("You must setPermissionListener() on TedPermission");
        }
        final PermissionListener target = listener;
        final String[] asked = permissions.clone();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> denied = new ArrayList<>();
                for (String permission : asked) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permission);
                    }
                }
                if (denied.isEmpty()) {
                    target.onPermissionGranted();
                } else {
                    target.onPermissionDenied(denied);
                }
            }
        });
    }
}
