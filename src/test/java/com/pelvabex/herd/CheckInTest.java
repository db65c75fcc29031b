/*
 * Drives the check-in screen through Robolectric after setUp has started the app and signed a user
 * up. Each screen comes from open(), which waits until the title reads the nearby-friends text.
 * The one test then posts three times. First, a post with no text is refused. Next, a picked photo
 * is shown and then uploaded behind a progress dialog until the screen finishes. On a second
 * screen the compressed files are deleted before posting, so the upload fails. A third screen
 * posts text alone and closes at once.
 */
package com.pelvabex.herd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.pelvabex.herd.view.activity.CheckInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckInTest {

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        // signUp takes the result of login, so the two calls must run in this order before any
        // screen is built.
        AppRun.signUp(AppRun.login(), "+15555550100");
    }

    @Test
    public void checkInNeedsTextAndTakesAPicture() throws Exception {
        CheckInActivity checkIn = open();
        // With the compose box still empty, Post only shows a toast and the screen stays open.
        checkIn.findViewById(R.id.btnPost).performClick();
        assertEquals("Write something before you send it.", ShadowToast.getTextOfLatestToast());
        assertFalse(checkIn.isFinishing());

        // A picture from the picker is compressed and shown behind the text.
        checkIn.findViewById(R.id.imgPhoto).performClick();
        // Settling lets the photo click start the picker before nextStarted reads the intent it
        // launched.
        AppRun.settle(200);
        Intent pick = AppRun.nextStarted(checkIn);
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // A 1600 by 1200 JPEG in the cache dir is handed back as the picker's result.
        File jpeg = AppRun.jpeg(new File(AppRun.app().getCacheDir(), "place.jpg"), 1600, 1200);
        shadowOf(checkIn).receiveResult(pick, Activity.RESULT_OK, AppRun.picked(jpeg));
        final ImageView background = checkIn.findViewById(R.id.imgBg);
        assertTrue(AppRun.idleUntil(() -> background.getDrawable() != null, 5000));
        // The shown bitmap is 612 pixels wide, so the 1600-pixel-wide picture was scaled down
        // before it appeared.
        assertEquals(612, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        ((EditText) checkIn.findViewById(R.id.edtCompose)).setText("At the beach");
        checkIn.findViewById(R.id.btnPost).performClick();
        // While the upload runs, the latest dialog is the progress dialog and Post is disabled.
        ProgressDialog uploading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(uploading.isShowing());
        assertFalse(checkIn.findViewById(R.id.btnPost).isEnabled());
        // The screen finishes only once the upload completes, which also dismisses the dialog.
        assertTrue(AppRun.idleUntil(checkIn::isFinishing, 5000));
        assertFalse(uploading.isShowing());

        // A picture that can't be uploaded: the dialog goes, Post comes back and says so.
        CheckInActivity failing = open();
        failing.findViewById(R.id.imgPhoto).performClick();
        AppRun.settle(200);
        shadowOf(failing).receiveResult(AppRun.nextStarted(failing), Activity.RESULT_OK, AppRun.picked(jpeg));
        ImageView picked = failing.findViewById(R.id.imgBg);
        assertTrue(AppRun.idleUntil(() -> picked.getDrawable() != null, 5000));
        // The test empties the images folder in the cache, where the screen's compressed copies
        // are kept, so the upload that follows has no file to send.
        for (File compressed : new File(AppRun.app().getCacheDir(), "images").listFiles())
            compressed.delete();
        ((EditText) failing.findViewById(R.id.edtCompose)).setText("At the lake");
        failing.findViewById(R.id.btnPost).performClick();
        // Post becoming enabled again marks the end of the failed upload.
        assertTrue(AppRun.idleUntil(() -> failing.findViewById(R.id.btnPost).isEnabled(), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(failing.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(failing.isFinishing());

        // Text alone is sent at once: the screen closes.
        CheckInActivity textOnly = open();
        ((EditText) textOnly.findViewById(R.id.edtCompose)).setText("Home again");
        textOnly.findViewById(R.id.btnPost).performClick();
        // No wait is needed: with text alone the screen finishes within the click.
        assertTrue(textOnly.isFinishing());
    }

    /**
     * setup() creates, starts and resumes the activity. The method returns only once the title
     * shows the nearby-friends text, and fails after 5 s otherwise.
     */
    private static CheckInActivity open() throws Exception {
        final CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        final TextView title = checkIn.findViewById(R.id.titleText);
        assertTrue(AppRun.idleUntil(() -> "Finding nearby friends...".contentEquals(title.getText()), 5000));
        return checkIn;
    }
}
