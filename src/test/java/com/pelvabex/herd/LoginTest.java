/*
 * Robolectric tests for the sign-in screen and its backend. Each test starts from a fresh AppRun
 * with one phone contact and a US SIM, then opens LoginActivity through AppRun.login, which first
 * compares the server's minversion with the build. From there a test enters a number, feeds
 * Truecaller result intents back to the activity, or restarts and logs in again. Outcomes are read
 * from toasts, view visibility, started activities and the authIndex, users and roster nodes.
 * restart() drops App.gi().firebase, so the next login rebuilds the app's backend state while the
 * signed-in Firebase user stays.
 */
package com.pelvabex.herd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static com.pelvabex.herd.AppRun.read;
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

    /**
     * PHONE is the number as typed, with its "+"; KEY is the same digits without it, the form used
     * as the users' key.
     */
    private static final String PHONE = "+15555550100";
    private static final String KEY = "15555550100";
    /** The one phone contact, "(555) 555-0101" in the US, in the users' key form. */
    private static final String FRIEND = "15555550101";
    private AppRun.Contacts contacts;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        // The returned handle exposes herdRows, the rows the app writes into the phone book for
        // matched contacts.
        contacts = AppRun.contacts("Ann", "(555) 555-0101");
        // A phone with a US SIM: the contacts' numbers are read in its region.
        shadowOf(AppRun.app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
    }

    @Test
    public void startChecksVersionThenOffersSignInOrCloses() throws Exception {
        LoginActivity login = AppRun.login();
        // With the default server minimum, the sign-in buttons show and Onboarding is started.
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertFalse(login.isFinishing());
        Intent onboarding = AppRun.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // A server asking for a newer build than this one (versionCode 10).
        App.gif().fReference.child("minversion").setValue(11);
        LoginActivity old = AppRun.login();
        assertTrue(old.isFinishing());
        // The toast shows the server's versionMessage, and nothing is started.
        assertEquals(read("versionMessage"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, old.findViewById(R.id.phone_button).getVisibility());
        assertNull(AppRun.nextStarted(old));
    }

    @Test
    public void versionCheckPassesAnEqualBuildOrNoMinimumAndClosesWithoutAMessage() throws Exception {
        // An equal minimum passes, so a build fails only when the minimum is strictly greater.
        App.gif().fReference.child("minversion").setValue(10);
        LoginActivity equal = AppRun.login();
        assertFalse(equal.isFinishing());
        assertEquals(View.VISIBLE, equal.findViewById(R.id.phone_button).getVisibility());

        App.gif().fReference.child("minversion").setValue(11);
        // Without a server message, the fallback toast is R.string.appversion_msg.
        App.gif().fReference.child("versionMessage").removeValue();
        LoginActivity noMessage = AppRun.login();
        assertTrue(noMessage.isFinishing());
        assertEquals(noMessage.getString(R.string.appversion_msg), ShadowToast.getTextOfLatestToast());

        // A server without a minimum version.
        App.gif().fReference.child("minversion").removeValue();
        LoginActivity noMinimum = AppRun.login();
        assertFalse(noMinimum.isFinishing());
        assertEquals(View.VISIBLE, noMinimum.findViewById(R.id.phone_button).getVisibility());
    }

    @Test
    public void signUpByPhoneUploadsContactsAndReachesHome() throws Exception {
        LoginActivity login = AppRun.login();
        assertNotNull(AppRun.signUp(login, PHONE));

        assertEquals(KEY, App.gu().phone);
        // authIndex maps the Firebase uid to the user's key.
        assertEquals(KEY, read("authIndex/" + App.gif().fAuth.getCurrentUser().getUid()));
        assertEquals(KEY, read("users/" + KEY + "/phone"));
        // The country code is stored as the string "1", not as a number.
        assertEquals("1", read("users/" + KEY + "/countrycode"));
        assertEquals(KEY, read("roster/" + KEY + "/user"));
        // A 0 link from the contact to the new user shows the contact was matched and uploaded,
        // with no response yet.
        assertEquals(0L, read("roster/" + FRIEND + "/connections/" + KEY));
        // A lastSync above 0 marks a finished upload; the returning-user test sets 0 to mean an
        // unfinished one.
        assertTrue((Long) read("users/" + KEY + "/lastSync") > 0);
        // syncContacts put the friend's Herd row into the phone book.
        assertEquals(FRIEND, contacts.herdRows.get(0).getAsString(ContactsContract.Data.DATA1));
        assertEquals(login.getString(R.string.starting_up), ((TextView) login.findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void anEmptyOrUnreadableNumberFails() throws Exception {
        LoginActivity login = AppRun.login();
        // An empty number fails at once: a digits_fail toast, no Firebase user and no users node.
        AppRun.enterNumber(login, "");
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);

        assertEquals(login.getString(R.string.digits_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertNull(App.gif().fAuth.getCurrentUser());
        assertNull(read("users"));

        // Without a SIM, a number without its country code cannot be read: the buttons come back.
        shadowOf(AppRun.app().getSystemService(TelephonyManager.class)).setSimCountryIso("");
        AppRun.enterNumber(login, "5555550100");
        AppRun.idleUntil(() -> login.getString(R.string.create_user_fail).equals(ShadowToast.getTextOfLatestToast()), 2000);
        assertEquals(login.getString(R.string.create_user_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void truecallerSignsInOnlyWhenUsable() throws Exception {
        LoginActivity without = AppRun.login();
        // The Truecaller button stays hidden until the Truecaller package is installed.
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

        // The profile is shared on a phone without a SIM: payload and signature go through
        // customSign to Home.
        shadowOf(AppRun.app().getSystemService(TelephonyManager.class)).setSimCountryIso("");
        shadowOf(login).receiveResult(askTruecaller(login), Activity.RESULT_OK, profile("{\"phoneNumber\":\"" + PHONE + "\"}"));
        assertNotNull(AppRun.started(login, HomeActivity.class, 10000));
        assertEquals(KEY, App.gu().phone);
        assertEquals(KEY, read("authIndex/" + App.gif().fAuth.getCurrentUser().getUid()));
        assertEquals(0L, read("roster/" + FRIEND + "/connections/" + KEY));
    }

    @Test
    public void customSignAnswersNullWithoutCredentialsOrOnABackendError() throws Exception {
        final List<User> answers = new ArrayList<>();
        // Null payload and signature make the callback fire exactly once with a null user.
        App.gif().customSign(null, null, new User(), answers::add);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // A payload the backend cannot read a number from: it answers "Error ...".
        installTruecaller();
        LoginActivity login = AppRun.login();
        // The payload has no phoneNumber, so the backend errors, customSign answers null and the
        // screen resets with no user and no Home.
        shadowOf(login).receiveResult(askTruecaller(login), Activity.RESULT_OK, profile("{\"name\":\"Ann\"}"));
        AppRun.idleUntil(() -> login.getString(R.string.create_user_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);

        assertEquals(login.getString(R.string.create_user_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.phone_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.trueLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loader).getVisibility());
        assertNull(App.gif().fAuth.getCurrentUser());
        assertNull(App.gu());
        assertNull(AppRun.started(login, HomeActivity.class, 300));
    }

    @Test
    public void returningUserGoesHomeOrUploadsContactsAgain() throws Exception {
        assertNotNull(AppRun.signUp(AppRun.login(), PHONE));
        // Kept so the test can show that a plain return does not upload the contacts again.
        Object lastSync = read("users/" + KEY + "/lastSync");

        restart();
        LoginActivity again = AppRun.login();
        assertNotNull(AppRun.started(again, HomeActivity.class, 10000));
        assertEquals(KEY, App.gu().phone);
        assertNotNull(App.gif().preferences);
        assertEquals(lastSync, read("users/" + KEY + "/lastSync"));

        // An upload that never finished: the contacts go up again.
        App.gif().fReference.child("users/" + KEY + "/lastSync").setValue(0);
        App.gif().fReference.child("roster/" + FRIEND).removeValue();
        restart();
        LoginActivity upload = AppRun.login();
        assertNotNull(AppRun.started(upload, HomeActivity.class, 10000));
        assertEquals(0L, read("roster/" + FRIEND + "/connections/" + KEY));
        assertNotEquals(0L, read("users/" + KEY + "/lastSync"));

        // The user's record is gone: sign-in fails and says so.
        App.gif().fReference.child("users/" + KEY).removeValue();
        restart();
        LoginActivity gone = AppRun.login();
        AppRun.idleUntil(() -> gone.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals(gone.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.started(gone, HomeActivity.class, 300));
    }

    @Test
    public void signUpOverRestAndAgainOnTheSameDeviceReachesHome() throws Exception {
        // The REST server, on a device without a Google account.
        CD.isRest = true;
        try {
            assertNotNull(AppRun.signUp(AppRun.login(), PHONE));
        } finally {
            CD.isRest = false;
        }
        // Signed out, then up again: the sync account of the first sign-up is still there.
        App.gif().fAuth.signOut();
        restart();
        assertNotNull(AppRun.signUp(AppRun.login(), PHONE));
        assertEquals(KEY, App.gu().phone);
    }

    /** A new process: the signed-in Firebase user stays, the app's backend state is made anew. */
    private static void restart() {
        // Setting the field to null is what makes the next login build the backend state anew.
        App.gi().firebase = null;
    }

    private static void installTruecaller() {
        // Registering a PackageInfo under the Truecaller package makes the app see Truecaller as
        // installed.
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
            // Scans every activity started for a result, keeping the one sent with
            // TrueClient.REQUEST_CODE and skipping the others.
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
        // The result carries the phone number, the JSON payload in Base64, and a fixed signature
        // string.
        return new Intent()
                .putExtra(TrueClient.EXTRA_PHONE_NUMBER, PHONE)
                .putExtra(TrueClient.EXTRA_PAYLOAD, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)))
                .putExtra(TrueClient.EXTRA_SIGNATURE, "c2lnbmF0dXJl");
    }
}
