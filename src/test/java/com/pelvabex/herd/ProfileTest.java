/*
 * Exercises Profile, Edit profile and the onboarding tutorial through Robolectric, checking the
 * values the screens write into the database under users/<me> and preferences/<me>. fromHomeMenu
 * signs up ME and opens a screen through Home's menu. pickPicture answers the image picker with a
 * generated 1000x800 JPEG. assertUploadedAvatar downloads the saved avatar URL and checks that the
 * image was shrunk. Most saves are checked only after back or up, which is when these screens
 * write.
 */
package com.pelvabex.herd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.pelvabex.herd.view.activity.CreditsActivity;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.LoginActivity;
import com.pelvabex.herd.view.activity.OnboardingActivity;
import com.pelvabex.herd.view.activity.ProfileActivity;
import com.pelvabex.herd.view.activity.ProfileEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.pelvabex.herd.AppRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, Edit profile and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Bare digits for database paths; signing up passes the same number with "+".
     */
    static final String ME = "15555550100";

    @Before
    public void setUp() throws Exception {
        AppRun.start();
    }

    @Test
    public void profileSavesNameBusyRepliesAndAnUploadedPicture() throws Exception {
        ProfileActivity profile = (ProfileActivity) fromHomeMenu(R.id.action_profile, ProfileActivity.class);
        assertEquals(ME, ((TextView) profile.findViewById(R.id.number)).getText().toString());

        EditText name = (EditText) profile.findViewById(R.id.etName);
        // The padding checks that the stored name is trimmed, while the field keeps what was
        // typed.
        name.setText(" Mia ");
        // The DONE editor action is what saves the name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Mia", read("users/" + ME + "/name"));
        // Once focus has left the name, the edit icon lets it take typing again.
        name.requestFocus();
        // Focus has to leave the field first; the edit icon then makes it take keys again, and X
        // is appended to the untrimmed text, so " Mia " becomes " Mia x".
        name.clearFocus();
        profile.findViewById(R.id.imgEdit).performClick();
        name.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals(" Mia x", name.getText().toString());

        ((Switch) profile.findViewById(R.id.switchBusy)).setChecked(false);
        // The switch runs opposite to the stored flag: unchecked shows Busy and later saves busy
        // true, and checked saves false (see the up case below).
        assertEquals("Busy", ((TextView) profile.findViewById(R.id.txtStatus)).getText().toString());
        // tv2 is clicked once to edit et2 and again after typing; the text is stored as entry 1 of
        // quickResponses.
        TextView edit = (TextView) profile.findViewById(R.id.tv2);
        edit.performClick();
        ((EditText) profile.findViewById(R.id.et2)).setText("In a meeting");
        edit.performClick();
        // Still FALSE here: the busy change is not written until the screen is left.
        assertEquals(Boolean.FALSE, read("preferences/" + ME + "/busy"));

        pickPicture(profile, () -> shadowOf(profile).clickMenuItem(R.id.editPick));
        assertUploadedAvatar();

        // Back is what writes busy and the quick response.
        profile.onBackPressed();
        assertEquals(Boolean.TRUE, read("preferences/" + ME + "/busy"));
        assertEquals("In a meeting", read("preferences/" + ME + "/quickResponses/1"));

        // Opened again, Profile shows what was saved, and back leaves it saved.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppRun.settle(100);
        assertEquals("Busy", ((TextView) again.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("In a meeting", ((EditText) again.findViewById(R.id.et2)).getText().toString());
        again.onBackPressed();
        assertEquals(Boolean.TRUE, read("preferences/" + ME + "/busy"));
        assertEquals("In a meeting", read("preferences/" + ME + "/quickResponses/1"));

        // Up saves as back does.
        ProfileActivity up = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((Switch) up.findViewById(R.id.switchBusy)).setChecked(true);
        // The up arrow has to finish the screen and save the checked switch as busy false.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Boolean.FALSE, read("preferences/" + ME + "/busy"));
    }

    @Test
    public void profileLinksTutorialAboutAndDeleteAccount() throws Exception {
        ProfileActivity profile = (ProfileActivity) fromHomeMenu(R.id.action_profile, ProfileActivity.class);
        profile.findViewById(R.id.txtFeedback).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, which is why it is
        // unwrapped before checking the type and recipient.
        Intent mail = AppRun.nextStarted(profile).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        profile.findViewById(R.id.txtPrivacy).performClick();
        Intent privacy = AppRun.nextStarted(profile);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app.example/privacy/", privacy.getDataString());
        profile.findViewById(R.id.txtTutorial).performClick();
        assertEquals(OnboardingActivity.class.getName(), AppRun.nextStarted(profile).getComponent().getClassName());
        profile.findViewById(R.id.txtAbout).performClick();
        assertEquals(CreditsActivity.class.getName(), AppRun.nextStarted(profile).getComponent().getClassName());

        // A tellIndex entry is written so that deletion is checked across all three roots, not
        // only the two that sign-up fills.
        App.gif().fReference.child("tellIndex/" + ME + "/someTell").setValue(1L);
        // Proves preferences existed, so the null after deletion comes from the delete.
        assertNotNull(read("preferences/" + ME));
        profile.findViewById(R.id.txtDelete).performClick();
        AppRun.settle(100);
        for (String record : new String[]{"users/", "preferences/", "tellIndex/"})
            assertNull(record, read(record + ME));
        // The toast comes from the account_deleted string, and the screen must finish after
        // deleting.
        assertEquals(profile.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void editProfileSavesNameAndPictureOnBack() throws Exception {
        ProfileEditActivity edit = (ProfileEditActivity) fromHomeMenu(R.id.action_edit_profile, ProfileEditActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.etName);
        // Lets the user load; with no name saved yet, the field shows the phone digits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ME, name.getText().toString()); // no name yet: the phone stands in

        pickPicture(edit, () -> edit.findViewById(R.id.profile_image).performClick());
        name.setText("Mia Edit");
        // Null even after the picture is picked: the URL is written only on back.
        assertNull(read("users/" + ME + "/avatarUri"));
        edit.onBackPressed();
        assertEquals("Mia Edit", read("users/" + ME + "/name"));
        assertUploadedAvatar();
        assertTrue(edit.isFinishing());

        // Opened in a new process before the user has loaded: the name shows once it has.
        App.gi().firebase = null;
        ProfileEditActivity fresh = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // Idling lets the user load after the screen is already up, and the name must still reach
        // the field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Mia Edit", ((EditText) fresh.findViewById(R.id.etName)).getText().toString());

        // Left before its upload has ended, a picture is saved when it ends.
        App.gif().fReference.child("users/" + ME + "/avatarUri").removeValue();
        fresh.findViewById(R.id.profile_image).performClick();
        AppRun.settle(100);
        // Unlike pickPicture, this does not wait for the dialog to close: back is pressed right
        // after the result, while the upload is still running.
        Intent pick = shadowOf(fresh).getNextStartedActivityForResult().intent;
        shadowOf(fresh).receiveResult(pick, Activity.RESULT_OK, AppRun.picked(AppRun.jpeg(new File(fresh.getCacheDir(), "later.jpg"), 1000, 800)));
        fresh.onBackPressed();
        // Passes once the upload ends and its URL is written, within 5000.
        assertTrue(AppRun.idleUntil(() -> read("users/" + ME + "/avatarUri") != null, 5000));
    }

    @Test
    public void tutorialFromSignInStepsThroughThenCloses() throws Exception {
        LoginActivity login = AppRun.login();
        // Signing in starts the tutorial first.
        Intent intent = AppRun.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());
        OnboardingActivity tutorial = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        TextView step = (TextView) tutorial.findViewById(R.id.onboarding_step);
        Button next = (Button) tutorial.findViewById(R.id.onboarding_next);
        // The step count comes from the title array, so with three titles the loop checks "1 of 3"
        // and "2 of 3" with Next, then the last step shows "3 of 3" with Got it.
        int steps = tutorial.getResources().getStringArray(R.array.onboarding_titles).length;
        for (int i = 1; i < steps; i++) {
            assertEquals(i + " of " + steps, step.getText().toString());
            assertEquals("Next", next.getText().toString());
            next.performClick();
        }
        assertEquals(steps + " of " + steps, step.getText().toString());
        assertEquals("Got it", next.getText().toString());
        // The last step must not close before its button is pressed.
        assertTrue(!tutorial.isFinishing());
        next.performClick();
        assertTrue(tutorial.isFinishing());
    }

    /** Signs up, starts Home and opens the screen behind a menu item. */
    private static Activity fromHomeMenu(int item, Class<? extends Activity> screen) throws Exception {
        // signUp answers the intent that starts Home signed in as ME.
        Intent signedIn = AppRun.signUp(AppRun.login(), "+" + ME);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signedIn).setup().get();
        AppRun.settle(100);
        shadowOf(home).clickMenuItem(item);
        Activity activity = Robolectric.buildActivity(screen, AppRun.nextStarted(home)).setup().get();
        AppRun.settle(100);
        return activity;
    }

    /** Opens the picker as the user would and answers it with a real 1000x800 JPEG. */
    private static void pickPicture(Activity activity, Runnable open) throws Exception {
        open.run();
        AppRun.settle(100);
        // The request the screen started for a result is fetched, so receiveResult answers that
        // exact request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        File jpeg = AppRun.jpeg(new File(activity.getCacheDir(), "picked.jpg"), 1000, 800);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, AppRun.picked(jpeg));
        // Returns once the latest dialog stops showing or after 5000; the wait's result is not
        // asserted.
        AppRun.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
    }

    /** users/<me>/avatarUri is the storage's URL of the picture, scaled down by the compression. */
    private static void assertUploadedAvatar() throws Exception {
        String url = (String) read("users/" + ME + "/avatarUri");
        // The URL must point at a loopback http address, and the message shows the URL when it
        // does not.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage served = ImageIO.read(in);
            // Both sides must be below the 1000x800 source; an unscaled upload fails, and the
            // message gives its size.
            assertTrue(served.getWidth() + "x" + served.getHeight(), served.getWidth() < 1000 && served.getHeight() < 800);
        }
    }
}
