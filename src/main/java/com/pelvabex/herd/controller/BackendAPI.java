/*
 * Wraps the Firebase database, auth, storage and analytics handles and a Retrofit client for the
 * push server, and holds the signed-in user, their preferences and two in-memory caches as shared
 * state. Sign-in goes through customSign, which hands a credential payload to CreateUserTask,
 * signs in to Firebase with the custom token in the reply and then runs setupAuth to link the auth
 * uid to the phone-keyed user record. On later starts setupUser follows authIndex from uid to
 * phone, loads that user, then their preferences, and refreshes the push token. Many methods read
 * user.phone, so they expect setupUser to have assigned user first.
 */
package com.pelvabex.herd.controller;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.LruCache;
import android.util.Pair;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.C;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.rest.ApiEndPoints;
import com.digits.sdk.android.DigitsOAuthSigning;
import com.digits.sdk.android.DigitsSession;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.truecaller.android.sdk.TrueProfile;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Facade for the backend providers (Firebase and the REST endpoints)
 */
public class BackendAPI {

    // Refresh IDs of users based on connections, in case a user adds a direct connection to roster
    public static ChildEventListener refreshListener = new ChildEventListener() {
        // Firebase calls this once for each connection already present when the listener is
        // attached and again for each new one, so the reverse check below runs for all of them.
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot != null) {
                // A new node was added to my roster - meaning I have a new friend;
                final String key = dataSnapshot.getKey();
                // now setup the reverse connection (I maybe added myself to your roster, after having added you)
                App.gif().fReference.child("roster").child(key)
                        .child("connections").child(App.gu().phone).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The reverse link is written only when the other user's roster lacks this
                        // phone, so an existing value is left as it is.
                        if (dataSnapshot.getValue() == null) {
                            App.gif().fReference.child("roster").child(key)
                                    .child("connections").child(App.gu().phone).setValue(0); // right now connections value is always 0
                            L.d("New Contact", "New contact added for " + key);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read falls back to writing the same 0 entry as when the link
                        // is absent.
                        App.gif().fReference.child("roster").child(key)
                                .child("connections").child(App.gu().phone).setValue(0); // right now connections value is always 0
                        L.d("New Contact", "New contact added for " + key);
                    }
                });
            }
        }

        // Only additions trigger a reverse write; changes, removals, moves and cancellation are
        // ignored.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Capacity of each LRU cache in the units its sizeOf returns: 15360 (1024 × 15), counted as
     * User.myByteCount for users and as the total characters of name plus picture for name/picture
     * pairs.
     */
    private static int CACHE_SIZE = 1024 * 15;
    public FirebaseApp fApp;
    public FirebaseDatabase fDatabase;
    public FirebaseAuth fAuth;
    public FirebaseStorage fStorage;
    public FirebaseAnalytics fAnalytics;
    public DatabaseReference fReference;
    public User user;
    public ApiEndPoints endPoints;
    public Preferences preferences;
    /**
     * Server clock offset in milliseconds, kept current by the .info/serverTimeOffset listener set
     * in the constructor; it stays 0 until the first value arrives.
     */
    public double offsetAdd;
    /**
     * Both caches are keyed by phone and created lazily by their update methods, so readers must
     * allow for null.
     */
    LruCache<String, User> userCache;
    LruCache<String, Pair<String, String>> namePicCache;

    /**
     * Logs the event with a name parameter and a value typed to match the argument; a value of any
     * other type, or null, leaves the value parameter out, e.g. a Float logs only the name.
     */
    public void pushAnalytics(String name, Object value, String event) {
        Bundle params = new Bundle();
        params.putString("name", name);
        if (value instanceof String)
            params.putString("value", (String) value);
        else if (value instanceof Integer)
            params.putInt("value", (int) value);
        else if (value instanceof Long)
            params.putLong("value", (long) value);
        else if (value instanceof Double)
            params.putDouble("value", (double) value);
        fAnalytics.logEvent(event, params);
    }

    /**
     * Builds every Firebase handle from the default app, then starts the offset listener and the
     * Retrofit client; user and preferences stay null until setupUser or loadPreferences fill
     * them.
     */
    private BackendAPI() {
        fApp = FirebaseApp.getInstance();
        fDatabase = FirebaseDatabase.getInstance(fApp);
        Map<String, String> people = new HashMap<>();
        fAuth = FirebaseAuth.getInstance(fApp);
        fStorage = FirebaseStorage.getInstance(fApp);
        fReference = fDatabase.getReference();
        // minversion is kept synced so its latest value stays cached on the device.
        fReference.child("minversion").keepSynced(true);
        fAnalytics = FirebaseAnalytics.getInstance(fApp.getApplicationContext());
        fDatabase.getReference(".info/serverTimeOffset").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each offset change is unboxed into the primitive field.
                offsetAdd = snapshot.getValue(Double.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });


        // Lenient parsing lets the converter accept replies that are not strict JSON.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(CD.PUSHSERVER + CD.URL_POSTFIX)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Retrofit generates the ApiEndPoints implementation that CreateUserTask calls through
        // this field.
        endPoints = retrofit.create(ApiEndPoints.class);
    }

    /**
     * Attaches refreshListener to this user's roster connections, so each connection gets a
     * matching link back in the other user's roster.
     */
    public void reverseRefresh() {
        fReference.child("roster").child(App.gu().phone)
                .child("connections").addChildEventListener(refreshListener);
    }

    /**
     * Returns a new facade on every call, each with its own listeners and empty user, preferences
     * and caches.
     */
    public static BackendAPI getInstance() {
        return new BackendAPI();
    }

    // Add account if it doesn't already exist - CAN CALL THIS MULTIPLE TIMES WITHOUT CREATING A DUPLICATE ACCOUNT
    public static Account createSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account(context.getString(R.string.app_name), context.getString(R.string.ACCOUNT_TYPE));

        // Get an instance of the Android account manager
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Add the account and account type, no password or user data
        // If successful, or when the account is already there, return the Account object,
        // otherwise return null.
        return (accountManager.addAccountExplicitly(newAccount, null, null)
                || Arrays.asList(accountManager.getAccountsByType(newAccount.type)).contains(newAccount)) ? newAccount : null;
    }

    /**
     * Call this always and essentially from a single place for all kind of sign-in events, use this
     * one function only, to sign in
     */
    public void customSign(DigitsSession session, TrueProfile profile, final User user, final Callback<User> callback) {
        // The payload comes from the verification session when one is given, otherwise from the
        // profile's payload and signature; with neither, the callback gets null and no request is
        // sent.
        Map<String, String> payload;
        if (session != null) {
            TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
            TwitterAuthToken authToken = (TwitterAuthToken) session.getAuthToken();
            DigitsOAuthSigning oauthSigning = new DigitsOAuthSigning(authConfig, authToken);
            // The session credentials become OAuth echo headers for credential verification, and
            // that header map is the request payload.
            payload = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();
        } else if (profile != null) {
            Map<String, String> unjson = new HashMap<>();
            unjson.put("payload", profile.payload);
            unjson.put("signature", profile.signature);
            payload = unjson;
        } else {
            callback.done(null);
            return;
        }

        Callback<String> postProcess = new Callback<String>() {
            @Override
            public void done(String object) {
                // Null replies, replies containing "Error" and replies without the C.STR_TOKEN
                // marker are turned away before parsing, so only a reply carrying a token reaches
                // Firebase sign-in.
                if (object == null || object.contains("Error") || !object.contains(C.STR_TOKEN)) {
                    callback.done(null);
                    return;
                }
                Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                Gson gson = new GsonBuilder().create();
                // The reply is parsed as a generic JSON object, and the token entry is then cast
                // to String.
                Map<String, Object> keys = gson.fromJson(object, type);

                fAuth.signInWithCustomToken((String) keys.get(C.STR_TOKEN)).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // setupAuth runs only after sign-in succeeds, because it needs
                            // fAuth.getCurrentUser() to be non-null.
                            setupAuth(user, callback);
                        } else {
                            callback.done(null);
                        }
                    }
                });
            }
        };


        // The request runs off the main thread, and postProcess receives the task's filtered
        // result.
        new CreateUserTask().execute(new Pair<>(payload, postProcess));
    }

    /**
     * Links the signed-in uid to user.phone and makes sure a users record exists, returning the
     * stored record when there is one, or the given user after writing it.
     */
    public void setupAuth(final User user, final Callback<User> callback) {
        final DatabaseReference users = fDatabase.getReference("users");
        if (fAuth.getCurrentUser() == null) {
            callback.done(null);
            return;
        }
        // Create the sync account
        if (createSyncAccount(App.gi().getApplicationContext()) == null) {
            callback.done(null);
            return;
        }
        // Add this auth id as a reference to the phone number
        fReference.child("authIndex").child(fAuth.getCurrentUser().getUid()).setValue(user.phone);
        users.child(user.phone).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User usr = user;
                if (snapshot == null || snapshot.getValue() == null) {
                    users.child(user.phone).setValue(usr);
                } else {
                    // An existing record wins over the passed-in user, so fields already stored
                    // are kept.
                    usr = snapshot.getValue(User.class);
                }
                DatabaseReference people = fDatabase.getReference("roster");
                // roster/<phone>/user is rewritten on every call, for new and existing users
                // alike.
                people.child(usr.phone).child("user").setValue(usr.phone);
                callback.done(usr);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On a cancelled read the given user is written over the record and returned.
                users.child(user.phone).setValue(user);
                DatabaseReference people = fDatabase.getReference("roster");
                people.child(user.phone).child("user").setValue(user.phone);
                callback.done(user);
            }
        });
    }

    /**
     * Needs user set; updates the push token both in memory and under users/<phone>/pushToken.
     */
    public void updatePushToken(String refreshedToken) {
        DatabaseReference users = fDatabase.getReference("users");
        user.pushToken = refreshedToken;
        users.child(user.phone).child("pushToken").setValue(refreshedToken);
    }

    /**
     * Resolves the current auth uid to a phone through authIndex, then loads users/<phone>; a
     * missing uid, index entry or record, or a cancelled read, yields null.
     */
    public void setupUser(final Callback<User> callback) {
        if (fAuth.getCurrentUser() == null) {
            callback.done(null);
            return;
        }
        // Get user whose key is in the index map
        fReference.child("authIndex").child(fAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                L.d("Loginspeed", "Authindex...");
                String key = dataSnapshot.getValue(String.class);
                // A uid with no authIndex entry, such as one that setupAuth never linked, ends
                // here with null.
                if (key == null) {
                    callback.done(null);
                    return;
                }
                fReference.child("users").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        L.d("Loginspeed", "get user...");
                        User u = dataSnapshot.getValue(User.class);
                        if (u == null) {
                            callback.done(null);
                            return;
                        }
                        // user must be assigned before loadPreferences and updatePushToken, which
                        // read it; if it were still null, loadPreferences would reach setupUser
                        // again through invalidateUser.
                        user = u;
                        if (preferences == null)
                            loadPreferences(null); // this will set the already fetched preferences
                        App.gi().presence();
                        // Stores the device's current instance token on the user record.
                        updatePushToken(FirebaseInstanceId.getInstance().getToken());
                        // Keeps this user's tellIndex and preferences nodes synced locally.
                        fReference.child("tellIndex").child(App.gu().phone).keepSynced(true);
                        fReference.child("preferences").child(App.gu().phone).keepSynced(true);
                        callback.done(user);
                        return;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.done(null);
                        return;
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.done(null);
                return;
            }
        });
    }

    /**
     * Answers at once with the held user, or fetches it through setupUser, which assigns it on
     * success.
     */
    public void invalidateUser(Callback<User> callback) {
        if (user == null)
            setupUser(callback);
        else
            callback.done(user);
    }

    /**
     * Reads preferences for the held or fetched user and stores them in the field; callback may be
     * null when only the field needs filling.
     */
    public void loadPreferences(final Callback<Preferences> callback) {
        invalidateUser(new Callback<User>() {
            @Override
            public void done(User object) {
                if (object == null) {
                    if (callback != null)
                        callback.done(null);
                    return;
                }

                final User usr = object; // load preferences for this user
                fReference.child("preferences").child(usr.phone).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Preferences prefs = dataSnapshot.getValue(Preferences.class);
                        preferences = prefs;
                        // With nothing stored, defaults for this phone are created and saved, so
                        // the next load finds them.
                        if (preferences == null) {
                            preferences = Preferences.getDefault(usr.phone);
                            fReference.child("preferences").child(usr.phone).setValue(preferences);
                            prefs = preferences;
                        }
                        // Preferences are validated on both paths before the callback sees them.
                        prefs.validate();
                        if (callback != null)
                            callback.done(prefs);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read writes defaults over the stored preferences.
                        preferences = Preferences.getDefault(usr.phone);
                        fReference.child("preferences").child(usr.phone).setValue(preferences);
                        preferences.validate();
                        if (callback != null)
                            callback.done(preferences);
                        return;
                    }
                });

            }
        });
    }

    /**
     * Creates the user cache on first call; entries are keyed by phone.
     */
    public User updateUserCache(User data) {
        if (userCache == null) {
            userCache = new LruCache<String, User>(CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, User value) {
                    return value.myByteCount();
                }
            };
        }

        // Puts are synchronized on the cache object; null data is skipped but still returned.
        synchronized (userCache) {
            if (data != null)
                userCache.put(data.phone, data);
        }

        return data;
    }

    /**
     * Entries with a null key, null data or null name are not stored, yet data is still returned,
     * so callers always get back what they passed in.
     */
    public Pair<String, String> updateNamePicCache(String key, Pair<String, String> data) {
        {
            if (namePicCache == null) {
                namePicCache = new LruCache<String, Pair<String, String>>(CACHE_SIZE) {
                    @Override
                    protected int sizeOf(String key, Pair<String, String> value) {
                        // Weight is the character count of both strings, e.g. a 5-character name
                        // and a 20-character picture URI take 25 of the 15360 units.
                        int size = 0;
                        if (value.first != null)
                            size = size + value.first.length();
                        if (value.second != null)
                            size = size + value.second.length();
                        return size;
                    }
                };
            }

            if (key != null && data != null && data.first != null) {
                synchronized (namePicCache) {
                    namePicCache.put(key, data);
                }
            }
        }
        return data;
    }

    public void updateNamePicture(String photo, String username) {
        Map<String, Object> values = new HashMap<>();
        if (photo != null) {
            values.put(C.slashed("users") + user.phone + C.slashed("avatarUri"), photo);
            App.gu().avatarUri = photo;
        }
        if (username != null) {
            App.gu().name = username;
            values.put(C.slashed("users") + user.phone + C.slashed("name"), username);
        }
        fReference.updateChildren(values);
    }

    public void savePreferences(Preferences data) {
        fReference.child("preferences").child(user.phone).setValue(data);
        preferences = data;
    }

    /**
     * Answers at once from the field when set, otherwise loads through loadPreferences.
     */
    public void getPreferences(final Callback<Preferences> callback) {
        if (preferences != null)
            callback.done(preferences);
        else
            loadPreferences(callback);
    }

    /**
     * Returns at once with whatever is held; if user is already held, the invalidateUser callback
     * runs synchronously and sets defaults, and the later loadPreferences read replaces them. If
     * user is not held yet, this returns null.
     */
    public Preferences getPreferences() {
        if (preferences == null) {
            invalidateUser(new Callback<User>() {
                @Override
                public void done(User object) {
                    if (object != null)
                        preferences = Preferences.getDefault(object.phone);
                }
            });
        }

        loadPreferences(null); // this will set the already fetched preferences

        return preferences;
    }

    // Synchronous look up of the name and picture cache, falling back to the contacts provider
    public Pair<String, String> getNamePic(String phone) {
        if (phone == null)
            return null;

        Pair<String, String> result;

        // On a cache miss the defaults are name = phone and an empty picture, kept when no contact
        // matches.
        if (namePicCache == null || namePicCache.get(phone) == null) {
            // TODO no context please !
            String phonenumber = phone;
            String proper = phonenumber;
            String name = phone;
            String displayUri = "";
            Context cx = App.gi().getApplicationContext();
            try {
                TelephonyManager tm = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber numberProto = null;
                // The number is parsed with the SIM's country, so local and international forms
                // both reduce to the national number used for the lookup; on a parse failure the
                // raw phone is used.
                numberProto = phoneUtil.parse(phonenumber, tm.getSimCountryIso().toUpperCase());
                proper = String.valueOf(numberProto.getNationalNumber());
            } catch (NumberParseException e) {
                // TODO handle
                e.printStackTrace();
            }
            try {
                ContentResolver cr = cx.getContentResolver();
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(proper));
                // Only the first matching contact's name and photo URI are read; any exception,
                // such as a missing contacts permission, leaves the defaults in place.
                Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME));
                    displayUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
            // Put the result into the cache
            result = updateNamePicCache(phone, new Pair<>(name, displayUri));
        } else {
            result = namePicCache.get(phone);
        }

        // A cached User replaces the picture when its avatarUri is non-empty, and the name only
        // when the name still contains the phone, i.e. no contact was found. E.g. no contact for
        // phone P gives (P, ""), and a cached user with name N and avatar A turns it into (N, A).
        if (userCache != null && userCache.get(phone) != null) {
            User cached = userCache.get(phone);
            String picture = result.second;
            String dbName = result.first;
            if (cached.avatarUri != null && cached.avatarUri.length() != 0)
                picture = cached.avatarUri;
            if (result.first.contains(phone))
                if (cached.name != null && cached.name.length() != 0)
                    dbName = cached.name;
            result = new Pair<>(dbName, picture);
        }
        return result;
    }

    /**
     * Looks up by phone; returns null before the cache exists.
     */
    public User getCachedUser(String userkey) {
        return (userCache != null) ? userCache.get(userkey) : null;
    }

    /**
     * Runs the contacts sync on a background thread and passes true or false to the callback on
     * the UI thread.
     */
    public void syncContacts(final Callback<Boolean> callback) {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                try {
                    Context context = App.gi().getApplicationContext();
                    Account mAccount = new Account(
                            context.getString(R.string.app_name), context.getString(R.string.ACCOUNT_TYPE));
                    ContactsSyncAdapterService.performSync(
                            context,
                            mAccount,
                            null,
                            context.getString(R.string.AUTHORITY),
                            null);
                    // Any failure, such as a missing contacts permission, becomes false instead of
                    // propagating.
                    return true;
                } catch (Exception e) {
                    L.ri("Flash", "Contacts permission bug:" + e.getMessage());
                    FirebaseCrash.log("Error with contacts permission");
                    return false;
                }
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean result) {
                L.d("AddedSearch", "SyncUI thread");
                if (callback != null)
                    callback.done(result);
                return;
            }
        });
    }


    /**
     * Result hook for the async methods here, which report failure by passing null, or false for
     * the Boolean ones.
     */
    public interface Callback<T> {
        void done(T object);
    }

    /**
     * Setting the users, preferences and tellIndex paths to null in one updateChildren call
     * removes all three together; the callback gets whether that write succeeded.
     */
    public void deleteAccount(final Callback<Boolean> callback) {
        DatabaseReference users = fDatabase.getReference("users").child(App.gu().phone);
        Map<String, Object> deleteData = new HashMap<>();
        deleteData.put(C.slashed("users") + App.gu().phone, null);
        deleteData.put(C.slashed("preferences") + App.gu().phone, null);
        deleteData.put(C.slashed("tellIndex") + App.gu().phone, null);
        fReference.updateChildren(deleteData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                callback.done(task.isSuccessful());
            }
        });
    }

    /**
     * Returns null when GET_ACCOUNTS is not granted, no Google account is on the device or the
     * token request fails. Otherwise the first Google account on the device is used.
     */
    public String getAccessToken(Context cx) {
        String accessToken = null;
        String USER_EMAIL = null;

        if (ActivityCompat.checkSelfPermission(cx, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            Account[] accounts = AccountManager.get(cx).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            if (accounts.length == 0)
                return accessToken;
            USER_EMAIL = accounts[0].name;
        } else {
            return accessToken;
        }

        try {
            // Retrieve a token for the given account and scope. It will always return either
            // a non-empty String or throw an exception.
            final String APP_AUDIENCE_ID;
            // The audience: prefix requests an ID token addressed to the server client ID, which
            // verified checks as the audience.
            APP_AUDIENCE_ID = "audience:server:client_id:" + cx.getResources().getString(R.string.GSERVER_ID);

            accessToken = GoogleAuthUtil.getToken(cx, USER_EMAIL, APP_AUDIENCE_ID);
        } catch (IOException transientEx) {
            // TODO Usually Network issues, but try again
        } catch (GoogleAuthException authEx) {
            // Not likely to be resolved in with a retry
        }
        return accessToken;
    }

    /**
     * Accepts a token only when verify returns non-null for the GSERVER_ID audience and the
     * accounts.google.com issuer; a null result or any exception gives false.
     */
    public boolean verified(String accessToken) {
        try {
            GoogleIdTokenVerifier.Builder builder = new GoogleIdTokenVerifier.Builder(new NetHttpTransport(), new JacksonFactory());
            GoogleIdTokenVerifier verifier = builder
                    .setAudience(Arrays.asList(App.gi().getApplicationContext().getResources().getString(R.string.GSERVER_ID)))
                    .setIssuer("accounts.google.com")
                    .build();
            // verify checks the signature, issuer and audience, returning null when any check
            // fails.
            GoogleIdToken idToken = verifier.verify(accessToken);
            if (idToken != null) {
                GoogleIdToken.Payload payload = idToken.getPayload();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }
}
