/*
 * Application subclass that serves as a process-wide hub. onCreate stores the instance in a static
 * singleton, creates the backend handle when a FirebaseApp exists, plants a remote logging tree
 * and starts the Fabric kits with keys read from an assets properties file. The static accessors
 * gi, gif and gu reach the instance, backend and current user from anywhere. setUser hands a user
 * to presence, which records the app version and last-online time and tracks live connections in
 * the database.
 */
package com.pelvabex.herd;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.multidex.MultiDex;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.pelvabex.herd.constants.C;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.model.User;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.github.tony19.timber.loggly.LogglyTree;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import timber.log.Timber;

public class App extends Application {
    public static final int FONT_RAGE = 1;
    public static final int FONT_M500R = 2;
    public static final int FONT_M700R = 3;
    public static final int FONT_M300R = 4;
    /**
     * Assigned in onCreate, so gi() returns null until the application has been created.
     */
    private static App singleton;
    public BackendAPI firebase;
    public boolean isFlashing = false;
    Context mContext;
    DatabaseReference myConnectionRef;
    DatabaseReference lastOnlineRef;
    DatabaseReference connectedRef;
    private Typeface m300r;
    private Typeface m500r;
    private Typeface m700r;
    private Typeface rageFont;
    /**
     * Static and loaded at most once, on the first getProperty call, then shared by every later
     * lookup.
     */
    static Properties properties = null;
    public static App gi() {
        return singleton;
    }

    /**
     * Fills firebase lazily when onCreate skipped it because no FirebaseApp existed yet; it relies
     * on gi() already being non-null.
     */
    public static BackendAPI gif() {
        if (App.gi().firebase == null) {
            App.gi().firebase = BackendAPI.getInstance();
        }
        return App.gi().firebase;
    }

    /**
     * Returns whatever user the backend holds, which stays unset until setUser assigns one.
     */
    public static User gu() {
        return gif().user;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Readable covers both the read-write and the read-only mounted states, unlike the writable
     * check above.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
   protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate so classes in secondary dex files can load before
        // any application code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
       ActivityLifecycleCallback.register(this);

        super.onCreate();
        // Disk persistence has to be enabled before the database instance is used for anything
        // else, which is why it comes before BackendAPI.getInstance().
        if (!FirebaseApp.getApps(this).isEmpty()) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            firebase = BackendAPI.getInstance();
        }

        Timber.plant(new LogglyTree(C.LOGGLY_TOKEN));
        singleton = this;

        L.d("Herd", "Active Android init!");

        // If app.properties lacks either key, or the file cannot be read, getProperty passes null
        // here.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getProperty("TWITTER_KEY"),
                getProperty("TWITTER_SECRET"));
        TwitterCore twitterCore = new TwitterCore(authConfig);
        Digits digitsKit = new Digits();
        Fabric.with(this, new Crashlytics(), twitterCore, digitsKit);
        mContext = this;

    }

    /**
     * The Properties object is assigned before the file is opened, so if opening fails once, later
     * calls skip loading and return null from the empty cache.
     */
    public String getProperty(String key){
        String value = null;
        try {
            if (properties == null) {
                properties = new Properties();
                AssetManager am = getAssets();
                try (InputStream inputStream = am.open("app.properties")) {
                    properties.load(inputStream);
                }
            }
            value = properties.getProperty(key);
        } catch (IOException e) {
            // Failures are only logged, so callers must handle a null result.
            L.d("Herd", "Error reading properties file: " + e.toString());
        }
        return value;
    }

    public void presence() {
        Context context = this;
        // Since I can connect from multiple devices, we store each connection instance separately
        // Stores the timestamp of my last disconnect (the last time I was seen online)
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        // Fallback version that is written to appVersion when the package lookup throws.
        int version = 7;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // All three writes go under users/<phone>, so firebase and its user with a non-null phone
        // must be set before this runs.
        myConnectionRef = firebase.fReference.child("users").child(firebase.user.phone).child("connections");
        lastOnlineRef = firebase.fReference.child("users").child(firebase.user.phone).child("lastOnline");
        // Special boolean path that becomes true while the client holds a live connection to the
        // database server.
        connectedRef = firebase.fDatabase.getReference(".info/connected");
        // Uses the server clock, not the device clock, so stored times are comparable across
        // devices.
        lastOnlineRef.setValue(ServerValue.TIMESTAMP);
        firebase.fReference.child("users").child(firebase.user.phone).child("appVersion").setValue(version);

        // The listener stays attached, so each reconnect pushes a fresh child under connections
        // and registers new disconnect handlers for it.
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    // push() gives each connection its own key, so two devices online together
                    // show two children.
                    DatabaseReference con = myConnectionRef.push();

                    con.setValue(Boolean.TRUE);

                    L.d("Connected", con.getKey());
                    // When I disconnect, remove this device
                    con.onDisconnect().removeValue();
                    // When I disconnect, update the last time I was seen online
                    lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled at .info/connected");
            }
        });

    }

    /**
     * Replaces the backend's user and then starts presence tracking for that user's phone path.
     */
    public void setUser(User user) {
        firebase.user = user;
        presence();
    }
}
