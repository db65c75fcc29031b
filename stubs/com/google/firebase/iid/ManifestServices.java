// Stand-in helper for Firebase Instance ID and Messaging (not served): how the SDK hands an event to
// the app's own service. The service declared in the manifest for the action is found through the
// PackageManager, made by reflection, given the application context as its base context, created,
// and called, all on the main thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

public final class ManifestServices {

    private static final String TAG = "FirebaseServices";

    private ManifestServices() {
    }

    /**
     * Posts to the main thread: the service for action gets made and then call runs on it. Nothing
     * happens when the manifest declares no service for action.
     */
    public static void post(final Context context, final String action, final Consumer<Service> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Service service = start(context, action);
            if (service != null)
                call.accept(service);
        });
    }

    private static Service start(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        List<ResolveInfo> found = pm.queryIntentServices(intent, 0);
        ResolveInfo info = found != null && !found.isEmpty() ? found.get(0) : pm.resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            Log.w(TAG, "No service in the manifest for " + action);
            return null;
        }
        String name = info.serviceInfo.name;
        if (name.startsWith("."))
            name = context.getPackageName() + name;
        try {
            ClassLoader loader = context.getClassLoader() != null ? context.getClassLoader()
                    : ManifestServices.class.getClassLoader();
            Service service = (Service) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, context);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start service " + name + " for " + action, e);
        }
    }
}
