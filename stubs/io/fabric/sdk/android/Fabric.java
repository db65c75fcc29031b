// Stand-in for Fabric (io.fabric.sdk.android, not served): holds the kits of the last Fabric.with
// call and starts each of them. Logs only; no network.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /** Starts Fabric with these kits; a later call replaces the earlier kits. */
    public static Fabric with(Context context, Kit... kits) {
        List<Kit> list = new ArrayList<Kit>();
        if (kits != null) {
            for (Kit kit : Arrays.asList(kits)) {
                if (kit != null) {
                    list.add(kit);
                }
            }
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Fabric fabric = new Fabric(app, Collections.unmodifiableList(list));
        singleton = fabric;
        for (Kit kit : list) {
            kit.onInit(app);
            Log.d(TAG, "Started kit " + kit.getClass().getName());
        }
        return fabric;
    }

    /** The kit of this class from the last Fabric.with call, or null. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        Fabric fabric = singleton;
        if (fabric == null) {
            return null;
        }
        for (Kit kit : fabric.kits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public Context getContext() {
        return context;
    }
}
