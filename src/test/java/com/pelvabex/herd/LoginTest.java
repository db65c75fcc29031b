package com.pelvabex.herd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.LoginActivity;
import com.pelvabex.herd.view.activity.OnboardingActivity;
import com.truecaller.android.sdk.TrueClient;
import com.truecaller.android.sdk.TrueError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-4: the launcher's version check, sign-up by phone, sign-in with a Truecaller profile and
 * the returning user; then the version check's outcomes and customSign's inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String PHONE = "+15555550100";
    private static final String KEY = "15555550100";
    /** The one phone contact, "(555) 555-0101" in the US, in the users' key form. */
    private static final String FRIEND = "15555550101";

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // A phone with a US SIM: the Truecaller number comes without "+" and is read in its region.
        shadowOf(AppRun.app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
    }

    @Test
    public void startChecksVersionThenOffersSignInOrCloses() throws Exception {
        LoginActivity login = AppRun.login();
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertFalse(login.isFinishing());
        Intent onboarding = AppRun.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // A server asking for a newer build than this one (versionCode 10).
        App.gif().fReference.child("minversion").setValue(11);
        LoginActivity old = AppRun.login();
        assertTrue(old.isFinishing());
        assertEquals(read("versionMessage"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, old.findViewById(R.id.phone_button).getVisibility());
        assertNull(AppRun.nextStarted(old));
    }

    @Test
    public void versionCheckPassesAnEqualBuildAndAMissingMessage() throws Exception {
        App.gif().fReference.child("minversion").setValue(10);
        LoginActivity equal = AppRun.login();
        assertFalse(equal.isFinishing());
        assertEquals(View.VISIBLE, equal.findViewById(R.id.phone_button).getVisibility());

        App.gif().fReference.child("minversion").setValue(11);
        App.gif().fReference.child("versionMessage").removeValue();
        LoginActivity noMessage = AppRun.login();
        assertFalse(noMessage.isFinishing());
        assertEquals(View.VISIBLE, noMessage.findViewById(R.id.phone_button).getVisibility());
    }

    @Test
    public void signUpByPhoneUploadsContactsAndReachesHome() throws Exception {
        LoginActivity login = AppRun.login();
        assertNotNull(AppRun.signUp(login, PHONE));

        assertEquals(KEY, App.gu().phone);
        assertEquals(KEY, read("authIndex/" + App.gif().fAuth.getCurrentUser().getUid()));
        assertEquals(KEY, read("users/" + KEY + "/phone"));
        assertEquals("1", read("users/" + KEY + "/countrycode"));
        assertEquals(KEY, read("roster/" + KEY + "/user"));
        assertEquals(0L, read("roster/" + FRIEND + "/connections/" + KEY));
        assertTrue((Long) read("users/" + KEY + "/lastSync") > 0);
        // syncContacts put the friend's Herd row into the phone book.
        assertEquals(FRIEND, Contacts.herdRows.get(0).getAsString(ContactsContract.Data.DATA1));
        assertEquals(login.getString(R.string.starting_up), ((TextView) login.findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void anEmptyNumberFailsThroughTheDigitsCallback() throws Exception {
        LoginActivity login = AppRun.login();
        login.findViewById(R.id.phone_button).performClick();
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(android.R.id.edit)).setText("");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);

        assertEquals(login.getString(R.string.digits_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertNull(App.gif().fAuth.getCurrentUser());
        assertNull(read("users"));
    }

    @Test
    public void truecallerSignsInOnlyWhenUsable() throws Exception {
        LoginActivity without = AppRun.login();
        assertEquals(View.GONE, without.findViewById(R.id.trueLogin).getVisibility());

        installTruecaller();
        LoginActivity login = AppRun.login();
        assertEquals(View.VISIBLE, login.findViewById(R.id.trueLogin).getVisibility());

        // The user closes Truecaller without sharing: the failure callback.
        shadowOf(login).receiveResult(askTruecaller(login), Activity.RESULT_CANCELED, null);
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals(login.getString(R.string.truecaller_fail) + TrueError.ERROR_TYPE_USER_DENIED,
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());

        // The profile is shared: payload and signature go through customSign to Home.
        shadowOf(login).receiveResult(askTruecaller(login), Activity.RESULT_OK, profile("{\"phoneNumber\":\"" + PHONE + "\"}"));
        assertNotNull(home(login));
        assertEquals(KEY, App.gu().phone);
        assertEquals(KEY, read("authIndex/" + App.gif().fAuth.getCurrentUser().getUid()));
        assertEquals(0L, read("roster/" + FRIEND + "/connections/" + KEY));
    }

    @Test
    public void customSignAnswersNullWithoutCredentialsOrOnABackendError() throws Exception {
        final List<User> answers = new ArrayList<>();
        App.gif().customSign(null, null, new User(), answers::add);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // A payload the backend cannot read a number from: it answers "Error ...".
        installTruecaller();
        LoginActivity login = AppRun.login();
        shadowOf(login).receiveResult(askTruecaller(login), Activity.RESULT_OK, profile("{\"name\":\"Ann\"}"));
        AppRun.idleUntil(() -> login.getString(R.string.create_user_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);

        assertEquals(login.getString(R.string.create_user_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.trueLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loader).getVisibility());
        assertNull(App.gif().fAuth.getCurrentUser());
        assertNull(App.gu());
        assertNull(home(login, 300));
    }

    @Test
    public void returningUserGoesHomeOrUploadsContactsAgain() throws Exception {
        assertNotNull(AppRun.signUp(AppRun.login(), PHONE));
        Object lastSync = read("users/" + KEY + "/lastSync");

        restart();
        LoginActivity again = AppRun.login();
        assertNotNull(home(again));
        assertEquals(KEY, App.gu().phone);
        assertNotNull(App.gif().preferences);
        assertEquals(lastSync, read("users/" + KEY + "/lastSync"));

        // An upload that never finished: the contacts go up again.
        App.gif().fReference.child("users/" + KEY + "/lastSync").setValue(0);
        App.gif().fReference.child("roster/" + FRIEND).removeValue();
        restart();
        LoginActivity upload = AppRun.login();
        assertNotNull(home(upload));
        assertEquals(0L, read("roster/" + FRIEND + "/connections/" + KEY));
        assertNotEquals(0L, read("users/" + KEY + "/lastSync"));
    }

    /** A new process: the signed-in Firebase user stays, the app's backend state is made anew. */
    private static void restart() {
        App.gi().firebase = null;
    }

    private static void installTruecaller() {
        PackageInfo info = new PackageInfo();
        info.packageName = TrueClient.TRUECALLER_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TrueClient.TRUECALLER_PACKAGE;
        shadowOf(AppRun.app().getPackageManager()).installPackage(info);
    }

    /** Taps the Truecaller button; answers the request the app sent to the Truecaller app. */
    private static Intent askTruecaller(LoginActivity login) throws Exception {
        login.findViewById(R.id.trueLogin).performClick();
        final Intent[] request = {null};
        AppRun.idleUntil(() -> {
            for (ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
                 next != null; next = shadowOf(login).getNextStartedActivityForResult())
                if (next.requestCode == TrueClient.REQUEST_CODE)
                    request[0] = next.intent;
            return request[0] != null;
        }, 2000);
        assertEquals(TrueClient.TRUECALLER_PACKAGE, request[0].getPackage());
        return request[0];
    }

    /** What the Truecaller app answers when the user shares the profile. */
    private static Intent profile(String json) {
        return new Intent()
                .putExtra(TrueClient.EXTRA_PHONE_NUMBER, PHONE)
                .putExtra(TrueClient.EXTRA_PAYLOAD, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)))
                .putExtra(TrueClient.EXTRA_SIGNATURE, "c2lnbmF0dXJl");
    }

    private static Intent home(LoginActivity login) throws Exception {
        return home(login, 10000);
    }

    private static Intent home(final LoginActivity login, long millis) throws Exception {
        final Intent[] home = {null};
        AppRun.idleUntil(() -> {
            for (Intent next = AppRun.nextStarted(login); next != null; next = AppRun.nextStarted(login))
                if (next.getComponent() != null && next.getComponent().getClassName().equals(HomeActivity.class.getName()))
                    home[0] = next;
            return home[0] != null;
        }, millis);
        return home[0];
    }

    /** The value at path, read through the app's own database. */
    static Object read(String path) throws Exception {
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
        AppRun.idleUntil(() -> done[0], 2000);
        return value[0];
    }

    /** The phone book: one contact, Ann; rows the app inserts under its own account are kept. */
    public static class Contacts extends ContentProvider {
        static final List<ContentValues> herdRows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            herdRows.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (projection == null)
                projection = new String[0];
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPath())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "(555) 555-0101" : "Ann";
                cursor.addRow(row);
            } else if (uri.getPath().equals(ContactsContract.Data.CONTENT_URI.getPath())) {
                for (ContentValues herd : herdRows)
                    cursor.addRow(new Object[]{herd.getAsString(ContactsContract.Data.DATA1)});
            }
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
