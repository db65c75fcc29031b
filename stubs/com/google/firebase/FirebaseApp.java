// Stand-in for the Firebase SDK's FirebaseApp (not served): the auto-initialised default app.
// Each new Application (each Robolectric test) gets a fresh default app, and with it a fresh
// database, storage and sign-in state, which the other stand-ins keep as the app's components.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * The first call makes the default app; a call with another Application makes a new one.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context app = context.getApplicationContext();
        if (app == null)
            app = context;
        if (defaultApp == null || defaultApp.context != app)
            defaultApp = new FirebaseApp(app);
        return Collections.singletonList(defaultApp);
    }

    /**
     * The default app, or null while getApps has not been called.
     */
    public static synchronized FirebaseApp getInstance() {
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Stand-in only: the one instance of type that belongs to this app, made by create on first use.
     */
    public <T> T component(Class<T> type, Supplier<? extends T> create) {
        synchronized (components) {
            Object found = components.get(type);
            if (found == null) {
                found = create.get();
                components.put(type, found);
            }
            return type.cast(found);
        }
    }
}
