/*
 * Checks the app against a minimum version read from the Firebase database, then either resumes a
 * signed-in Firebase user or shows the phone and profile-sharing sign-in buttons. A returning user
 * goes to HomeActivity once permissions are granted and preferences load, unless lastSync is 0, in
 * which case the contact-permission and upload path for new accounts runs first. Both new sign-in
 * routes, the Digits phone flow and a shared TrueProfile, pass through signUp, which parses the
 * number, calls App.gif().customSign and on success asks for contacts permission. uploadContacts
 * writes one roster entry per device contact plus a lastSync timestamp in a single updateChildren
 * call, then waits for syncContacts before opening HomeActivity. A connectivity receiver
 * registered in onResume and removed in onPause swaps the main layout for a no-internet view.
 */
package com.pelvabex.herd.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.C;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.ConnectivityUtils;
import com.pelvabex.herd.controller.Utils;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.customview.DigitsButton;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.sdsmdg.tastytoast.TastyToast;
import com.truecaller.android.sdk.ITrueCallback;
import com.truecaller.android.sdk.TrueButton;
import com.truecaller.android.sdk.TrueClient;
import com.truecaller.android.sdk.TrueError;
import com.truecaller.android.sdk.TrueProfile;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

public class LoginActivity extends Activity implements ITrueCallback {

    public static final String TAG = "FLASH";
    /**
     * Created in onCreate with this activity as both context and callback; onActivityResult offers
     * results to it first, and the profile-sharing click asks it for the user's profile.
     */
    TrueClient mTrueClient;
    /**
     * Status line under the loader, whose text follows each stage: checking version, logging in,
     * creating user, initializing, starting up.
     */
    TextView progressText;
    Context mContext;
    /**
     * Built once by noInternetCheck and kept, so the same instance is registered on each onResume
     * and unregistered on each onPause.
     */
    BroadcastReceiver internetReceiver;
    private final boolean enableTrue = false;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened to long.
     */
    public static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;


    /**
     * Starts with both sign-in buttons hidden and the loader showing, so nothing can be tapped
     * before checkVersion answers. A null answer means the app may proceed; any string is an error
     * message shown as a toast before the activity finishes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        progressText = (TextView) findViewById(R.id.progressText);

        findViewById(R.id.phone_button).setVisibility(View.GONE);
        findViewById(R.id.trueLogin).setVisibility(View.GONE);
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(R.string.checking_version);

        // The TrueButton is bound to the client here, before chooseSignin asks it isUsable or any
        // profile request starts.
        mTrueClient = new TrueClient(this, this);
        final TrueButton truebutton = (TrueButton) findViewById(R.id.com_truecaller_android_sdk_truebutton);
        truebutton.setTrueClient(mTrueClient);

        checkVersion(new BackendAPI.Callback<String>() {
            @Override
            public void done(String object) {
                // checkVersion passes null when the version passes, and also when this app's
                // package info cannot be read.
                if (object == null) {

                    findViewById(R.id.phone_button).setVisibility(View.GONE);
                    findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText(R.string.logging_you);
                    // No Firebase user means a fresh sign-in through chooseSignin; otherwise the
                    // session resumes once the permissions below are granted.
                    FirebaseUser user = App.gif().fAuth.getCurrentUser();
                    if (user == null) {
                        chooseSignin();
                    } else {
                        L.d("Loginspeed", "Start...");
                        // All three permissions are requested together; denying any of them shows
                        // the rationale toast and finishes the activity, so a signed-in user
                        // cannot get past this step without them.
                        new TedPermission(LoginActivity.this)
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        // The Preferences argument of this callback is not read;
                                        // what happens next depends only on the User from
                                        // App.gu().
                                        App.gif().loadPreferences(new BackendAPI.Callback<Preferences>() {
                                            @Override
                                            public void done(Preferences object) {
                                                L.d("Loginspeed", "Back...");
                                                User u = App.gu();
                                                if (u != null) {
                                                    // A lastSync of 0 sends the user through
                                                    // askContactsPermission and uploadContacts, which
                                                    // writes users/<phone>/lastSync; any other value
                                                    // goes straight to HomeActivity.
                                                    if (u.lastSync == 0) {
                                                        askContactsPermission();
                                                    } else {
                                                        // finish() after startActivity keeps Back from
                                                        // returning to this login screen.
                                                        BackendAPI.createSyncAccount(App.gi().getApplicationContext());
                                                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                } else {
                                                    // With no User only this toast reports the failure;
                                                    // the loader and progress text set above stay as
                                                    // they are.
                                                    TastyToast.makeText(LoginActivity.this, getString(R.string.login_fail), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                        Toast.makeText(LoginActivity.this, R.string.account_rationale, Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                })
                                .setRationaleMessage(R.string.contacts_perms_fail)
                                .setDeniedMessage(R.string.account_rationale)
                                .setPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                                .check();
                    }
                } else {
                    // The string is the server's versionMessage, R.string.appversion_msg, or
                    // R.string.unverified_version when the minversion read is cancelled.
                    TastyToast.makeText(LoginActivity.this, object, TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    finish();
                }

            }
        });
    }

    /**
     * Reads "minversion" once and compares it with versionCode; without a "minversion" the check
     * passes. For example, versionCode 12 against minversion 14 fails, and the text under
     * "versionMessage" is passed on. If that second read is cancelled or finds no
     * "versionMessage", R.string.appversion_msg is used instead.
     */
    public void checkVersion(final BackendAPI.Callback<String> callback) {
        // A single-value read: the listener fires once and is then dropped, so a later change to
        // minversion does not re-run the check.
        App.gif().fReference.child("minversion").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                PackageInfo pInfo;
                try {
                    PackageManager manager = LoginActivity.this.getPackageManager();
                    pInfo = manager.getPackageInfo(LoginActivity.this.getPackageName(), 0);
                    int apiversion = pInfo.versionCode;
                    String appversion = pInfo.versionName;
                    Integer minversion = snapshot.getValue(Integer.class);
                    // Only a strictly smaller versionCode fails: 14 against minversion 14 passes,
                    // 13 fails.
                    if (minversion != null && apiversion < minversion) {
                        App.gif().fReference.child("versionMessage").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                String versionMsg = snapshot.getValue(String.class);
                                callback.done(versionMsg != null ? versionMsg : getString(R.string.appversion_msg));
                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {
                                callback.done(getString(R.string.appversion_msg));
                            }
                        });
                    } else {
                        callback.done(null);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    callback.done(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // The cancelled read yields a non-null string, so onCreate shows it and finishes
                // rather than continuing.
                callback.done(getString(R.string.unverified_version));
            }
        });
    }


    /**
     * Shows the profile-sharing button only if the TrueButton reports it usable, opens
     * OnboardingActivity with showTutorial true, then reveals the phone button and wires both
     * buttons through setUpDigitsButton.
     */
    public void chooseSignin() {

        if (((TrueButton) findViewById(R.id.com_truecaller_android_sdk_truebutton)).isUsable())
            findViewById(R.id.trueLogin).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.trueLogin).setVisibility(View.GONE);
        // This activity is not finished here, so it stays below OnboardingActivity in the back
        // stack with the sign-in buttons ready.
        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.putExtra("showTutorial",true);
        startActivity(intent);
        setUpDigitsButton();

    }

    /**
     * Swaps the loader for the phone button and sets the click handlers; each sign-in route starts
     * only after its runtime permissions are granted, and a denial shows a toast and leaves the
     * buttons in place for another try.
     */
    private void setUpDigitsButton() {
        DigitsButton authButton = (DigitsButton) findViewById(R.id.phone_button);
        authButton.setVisibility(View.VISIBLE);
        findViewById(R.id.loader).setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        // The profile request needs only GET_ACCOUNTS; its result comes back through
        // onSuccesProfileShared or onFailureProfileShared.
        findViewById(R.id.trueLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new TedPermission(LoginActivity.this)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                mTrueClient.getTruecallerUserProfile(LoginActivity.this);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                Toast.makeText(LoginActivity.this, R.string.account_rationale, Toast.LENGTH_LONG).show();
                            }
                        })
                        .setDeniedMessage(R.string.account_rationale)
                        .setPermissions(Manifest.permission.GET_ACCOUNTS)
                        .check();

            }
        });

        // The visible DigitsButton needs READ_PHONE_STATE, RECEIVE_SMS and GET_ACCOUNTS first; the
        // sign-in and its result come from shadowButton, whose theme and callback are set below.
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new TedPermission(LoginActivity.this)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                // Forward the click to the hidden Digits button that runs the phone sign-in
                                ((DigitsAuthButton) findViewById(R.id.shadowButton)).onClick(findViewById(R.id.shadowButton));
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                Toast.makeText(LoginActivity.this, R.string.account_rationale, Toast.LENGTH_LONG).show();
                            }
                        })
                        .setDeniedMessage(R.string.account_rationale)
                        .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.GET_ACCOUNTS)
                        .check();

            }
        });


        ((DigitsAuthButton) findViewById(R.id.shadowButton)).setAuthTheme(R.style.AppActionTheme);
        ((DigitsAuthButton) findViewById(R.id.shadowButton)).setCallback(new AuthCallback() {
            // A verified number goes to signUp with the Digits session and no profile; a failure
            // shows only a short toast, so the phone button stays usable.
            @Override
            public void success(final DigitsSession session, final String phoneNumber) {
                signUp(phoneNumber, session, null);
            }

            @Override
            public void failure(DigitsException exception) {
                Toast.makeText(getApplicationContext(), R.string.digits_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the User from the parsed number and hands it to customSign. The UI stays on the
     * loader until the callback answers; a number that does not parse brings the buttons back.
     */
    private void signUp(final String phoneNumber, DigitsSession session, TrueProfile trueProfile) {
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        findViewById(R.id.phone_button).setVisibility(View.GONE);
        findViewById(R.id.trueLogin).setVisibility(View.GONE);
        progressText.setText(R.string.creating_user);

        // With a null number nothing below runs, and the loader shown above remains.
        if (phoneNumber != null) {
            String countryCode;
            long national;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // The SIM country is used to read a number given without a leading "+"; for
                // example "9876543210" with SIM country "in", upper-cased to "IN", parses to
                // country code 91 and national number 9876543210.
                TelephonyManager tm = (TelephonyManager) LoginActivity.this.getSystemService(TELEPHONY_SERVICE);
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, tm.getSimCountryIso().toUpperCase());
                national = numberProto.getNationalNumber();
                countryCode = String.valueOf(numberProto.getCountryCode());
                User u = new User();
                // Country code followed by the national number, with no "+" or separators: 91 and
                // 9876543210 give "919876543210". The same string keys the users and roster paths
                // in uploadContacts.
                u.phone = countryCode + national;
                u.countrycode = countryCode;
                // getToken() returns null if no FCM registration token has been issued yet, in
                // which case pushToken is null.
                u.pushToken = FirebaseInstanceId.getInstance().getToken();

                // On success the returned User goes to App.gi().setUser before the flow continues
                // to the contacts permission and upload.
                BackendAPI.Callback<User> callback = new BackendAPI.Callback<User>() {
                    @Override
                    public void done(User object) {
                        User user = object;
                        // On failure the sign-in buttons come back so the user can try again,
                        // the profile-sharing one only when it is usable.
                        if (user == null) {
                            Toast.makeText(LoginActivity.this, R.string.create_user_fail, Toast.LENGTH_SHORT).show();
                            findViewById(R.id.loader).setVisibility(View.GONE);
                            progressText.setVisibility(View.GONE);
                            findViewById(R.id.phone_button).setVisibility(View.VISIBLE);
                            if (((TrueButton) findViewById(R.id.com_truecaller_android_sdk_truebutton)).isUsable())
                                findViewById(R.id.trueLogin).setVisibility(View.VISIBLE);

                        } else {
                            progressText.setText(R.string.initializing);
                            App.gi().setUser(user);
                            askContactsPermission();
                        }
                    }
                };
                // Exactly one of session and trueProfile is non-null, as each of the two callers
                // passes the other as null.
                App.gif().customSign(session, trueProfile, u, callback);

            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                // As a failed account creation: the sign-in buttons come back.
                Toast.makeText(LoginActivity.this, R.string.create_user_fail, Toast.LENGTH_SHORT).show();
                findViewById(R.id.loader).setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                findViewById(R.id.phone_button).setVisibility(View.VISIBLE);
                if (((TrueButton) findViewById(R.id.com_truecaller_android_sdk_truebutton)).isUsable())
                    findViewById(R.id.trueLogin).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests READ_CONTACTS and WRITE_CONTACTS before uploadContacts runs; on denial an
     * indefinite Snackbar offers Retry, which calls this method again.
     */
    public void askContactsPermission() {

        new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText(R.string.starting_up);
                        uploadContacts();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        // The Snackbar is attached to the first child of the content view, which
                        // is the root of activity_login; LENGTH_INDEFINITE keeps it up until Retry
                        // is tapped or it is dismissed.
                        Snackbar.make((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.contacts_fail, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        askContactsPermission();
                                    }
                                })
                                .show();
                    }
                })
                .setDeniedMessage(R.string.phonebook_rationale)
                .setPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                .check();
    }

    /**
     * Reads the device contacts and builds the update map on a background thread, then writes it
     * from the UI thread in one updateChildren call, so the roster entries and lastSync are
     * applied together.
     */
    public void uploadContacts() {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Map<String, Object>>() {
            @Override
            protected Map<String, Object> doWork() {
                List<String> follows = Utils.getAllContacts(LoginActivity.this);
                Map<String, Object> children = new HashMap<String, Object>();

                for (String phone : follows) {
                    L.d("Phone ", phone);
                    // Each contact number gives a key of the form C.slashed("roster") + contact +
                    // C.slashed("connections") + own phone, set to 0; a number listed twice
                    // produces the same key and so is written once.
                    children.put(C.slashed("roster") + phone + C.slashed("connections") + App.gu().phone, 0);
                }
                // ServerValue.TIMESTAMP is filled in by the database server, so lastSync holds
                // server time rather than the device clock.
                children.put(C.slashed("users") + App.gu().phone + C.slashed("lastSync"), ServerValue.TIMESTAMP);

                return children;
            }

            @Override
            protected void thenDoUiRelatedWork(Map<String, Object> children) {
                DatabaseReference ref = App.gi().firebase.fDatabase.getReference();
                // onComplete runs whether the write succeeded or failed, and both outcomes
                // continue to syncContacts.
                ref.updateChildren(children).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText(R.string.starting_up);
                        findViewById(R.id.loader).setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        findViewById(R.id.phone_button).setVisibility(View.GONE);
                        findViewById(R.id.com_truecaller_android_sdk_truebutton).setVisibility(View.GONE);
                        // loadPreferences gets a null callback, so its result is not waited for;
                        // only syncContacts decides when HomeActivity opens.
                        App.gif().loadPreferences(null);

                        App.gif().syncContacts(new BackendAPI.Callback<Boolean>() {
                            @Override
                            public void done(Boolean object) {
                                // The Boolean from syncContacts is not read: HomeActivity opens
                                // whatever it reports.
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Results are offered to the TrueClient first; it returns true when the result belongs to its
     * profile request, and any other result is left to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mTrueClient.onActivityResult(requestCode, resultCode, data)) {
            return;
        }


    }

    /**
     * The shared number goes through the same signUp path as a phone sign-in, with no Digits
     * session and the TrueProfile passed on to customSign.
     */
    @Override
    public void onSuccesProfileShared(@NonNull final TrueProfile trueProfile) {
        // The shared number arrives with "+" and keeps it, as the phone sign-in path's does, so
        // it is read from its own country code whatever the SIM.
        String phone = trueProfile.phoneNumber;
        signUp(phone, null, trueProfile);
        // Packs payload and signature into a JSON object with those two keys, the shape
        // createTrueUser parses.
        Map<String, String> unjson = new HashMap<>();
        unjson.put("payload", trueProfile.payload);
        unjson.put("signature", trueProfile.signature);

        String json = new GsonBuilder().create().toJson(unjson);
    }

    /**
     * The error type number is appended to the failure text; the phone button is shown and the
     * TrueButton hidden, leaving the phone route as the way to sign in.
     */
    @Override
    public void onFailureProfileShared(@NonNull final TrueError trueError) {
        Toast.makeText(this, getString(R.string.truecaller_fail)+trueError.getErrorType(), Toast.LENGTH_SHORT).show();
        findViewById(R.id.phone_button).setVisibility(View.VISIBLE);
        findViewById(R.id.com_truecaller_android_sdk_truebutton).setVisibility(View.GONE);
    }

    /**
     * Parses a JSON object with payload and signature strings, Base64-decodes the payload into
     * UTF-8 JSON, takes its phoneNumber without "+", and builds a token and phone_number JSON that
     * is written to the log.
     */
    public void createTrueUser(String s) {
        Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> signedProfile = new Gson().fromJson(s, mapType);
        String payload = signedProfile.get("payload");
        String sign = signedProfile.get("signature");

        // Base64.DEFAULT reads the standard alphabet and tolerates line breaks; a malformed
        // payload makes decode throw IllegalArgumentException, which propagates out of this
        // method.
        byte[] data = Base64.decode(payload, Base64.DEFAULT);

        try {
            // Java guarantees UTF-8 support, so the catch below exists only because this String
            // constructor declares the checked exception.
            String text = new String(data, "UTF-8");
            if (text != null) {
                Type objectMapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> payloadFields = new GsonBuilder().create().fromJson(text, objectMapType);

                // For example "+919876543210" becomes "919876543210", the same shape signUp stores
                // in User.phone.
                String phone = ((String) payloadFields.get("phoneNumber")).replace("+", "");
                String ftoken = "xbuwwow";
                Map<String, String> objToApi = new HashMap<>();
                objToApi.put("token", ftoken);
                objToApi.put("phone_number", phone);
                String json = new GsonBuilder().create().toJson(objToApi);
                Log.d("BASE64", "Response + " + json);
            }
        } catch (UnsupportedEncodingException e) {
            String x = "Error: exception - " + e.getMessage();
            Log.d("BASE64", "Error + " + e.getMessage());
        }


    }

    /**
     * Sets the view for the current network state at once, then keeps it in step through the
     * CONNECTIVITY_ACTION broadcast; each call registers the receiver again, which the next
     * onPause undoes.
     */
    private void noInternetCheck() {
        if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.noInternet).setVisibility(View.GONE);
        } else {
            findViewById(R.id.mainLayout).setVisibility(View.GONE);
            findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
        }
        // Reusing one instance means onPause unregisters exactly the object registered by the
        // latest onResume.
        if (internetReceiver == null)
            internetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
                        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.noInternet).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.mainLayout).setVisibility(View.GONE);
                        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
                    }
                }
            };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetReceiver, filter);
    }

    /**
     * Running the check here, not in onCreate, refreshes the no-internet view each time the
     * activity returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        noInternetCheck();
    }

    /**
     * Pairs with the registration in onResume; internetReceiver is non-null only after
     * noInternetCheck has run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (internetReceiver != null)
            unregisterReceiver(internetReceiver);
    }
}
