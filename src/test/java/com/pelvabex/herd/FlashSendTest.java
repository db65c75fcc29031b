/*
 * Tests composing and sending a flash on top of a Robolectric app session that AppRun starts,
 * signs up as ME and closes after each test. Each test first seeds the database with the friend
 * helper (and sometimes pastFlash), then drives ComposeActivity, PopupActivity or IncomingFlash
 * through clicks and captured intents. Every outcome is read back with read, toasts and
 * notifications. The options popup is exercised through options and chosen, which feed a button
 * mask in and read the finished mask back. The idleUntil and settle calls let asynchronous
 * database listeners and image work run before any assertion.
 */
package com.pelvabex.herd;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.pelvabex.herd.controller.HistoryAdapter;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.IncomingFlash;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.pelvabex.herd.AppRun.open;
import static com.pelvabex.herd.AppRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Composing and sending a flash to a friend (JOBS 6), the contacts deep link (JOBS 19), and the
 * rules they rest on: the options popup's limit, preview mode, a failed push.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashSendTest {

    /**
     * Numbers are kept without the plus sign; setUp signs up with "+" + ME, while database paths
     * and drafts carry the bare digits, as the fromPhone check in the contacts test shows.
     */
    static final String ME = "15555550100";
    static final String FRIEND = "15555550199";

    @Before
    public void setUp() throws Exception {
        // The session must be started before signing up, and every test below relies on ME being
        // signed in by the time it runs.
        AppRun.start();
        assertNotNull(AppRun.signUp(AppRun.login(), "+" + ME));
    }

    @After
    public void tearDown() {
        // Closing everything here keeps activities and state from one test out of the next.
        AppRun.closeAll();
    }

    @Test
    public void composeWithImageAndOptionsSendsTheFlash() throws Exception {
        // The friend gets this install's own push token, so the push sent at the end lands on this
        // device and can be seen as a notification.
        friend(FRIEND, "Bea", FirebaseInstanceId.getInstance().getToken());
        // Four earlier flashes with that friend and one with someone else: the last three show.
        long now = System.currentTimeMillis();
        // Times run from 9 minutes ago for "old 1" to 6 minutes ago for "old 4"; with a limit of
        // three, only "old 2" to "old 4" are expected, and the flash to the third number is left
        // out because it belongs to another conversation.
        for (int i = 1; i <= 4; i++)
            pastFlash(now - 60000L * (10 - i), "old " + i, FRIEND);
        pastFlash(now - 60000L, "other", "15555550777");
        // Every value my roster edge to the friend takes is collected in order, so the test can
        // check at the end that sending wrote 1 before 2.
        final List<Object> roster = new ArrayList<>();
        App.gif().fReference.child("roster/" + ME + "/connections/" + FRIEND).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                roster.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        final ComposeActivity compose = open(ComposeActivity.class, new Intent(AppRun.app(), ComposeActivity.class).putExtra("USER", FRIEND));
        final RecyclerView history = (RecyclerView) compose.findViewById(R.id.recyclerView);
        // The history loads asynchronously, so the wait is for exactly three rows rather than for
        // the adapter alone.
        assertTrue(AppRun.idleUntil(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 3, 5000));
        AppRun.settle(200);
        List<String> shown = AppRun.texts(history);
        assertTrue(shown.toString(), shown.contains("old 4") && shown.contains("old 2") && !shown.contains("old 1"));
        assertEquals(View.GONE, compose.findViewById(R.id.emptyView).getVisibility());

        // A blank text is refused.
        compose.findViewById(R.id.btnPost).performClick();
        // Clicking send with empty text must leave the screen open and only show the empty-message
        // toast.
        assertEquals(compose.getString(R.string.EMTPY_MSG), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        // The image: the picker answers a real JPEG, which is compressed.
        File photo = AppRun.jpeg(new File(AppRun.app().getExternalFilesDir(null), "beach.jpg"), 1600, 2000);
        compose.findViewById(R.id.imgPhoto).performClick();
        AppRun.settle(100);
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker's result is sent back by hand, as Robolectric starts no real picker activity.
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, AppRun.picked(photo));
        final File compressed = new File(AppRun.app().getCacheDir(), "images/beach.jpg");
        // Both the compressed copy in the cache and the background drawable must appear, which
        // proves the picked file was processed and shown.
        assertTrue(AppRun.idleUntil(() -> compressed.exists() && ((ImageView) compose.findViewById(R.id.imgBg)).getDrawable() != null, 5000));

        // The options popup: message, location and call are on; a fourth is refused.
        compose.findViewById(R.id.imgOptions).performClick();
        ShadowActivity.IntentForResult options = shadowOf(compose).getNextStartedActivityForResult();
        // The popup extra of 1 selects the options popup that the options helper also opens.
        assertEquals(1, options.intent.getIntExtra("popup", 0));
        PopupActivity popup = open(PopupActivity.class, options.intent);
        // With no options chosen yet, message, location and call start checked, so a fourth choice
        // goes over the limit of three.
        assertTrue(checked(popup, R.id.btnMsg) && checked(popup, R.id.btnLoc) && checked(popup, R.id.btnCall));
        popup.findViewById(R.id.btnCam).performClick();
        assertFalse(checked(popup, R.id.btnCam));
        assertTrue(ShadowToast.showedToast(popup.getString(R.string.max_options)));
        popup.findViewById(R.id.btnLoc).performClick();
        popup.findViewById(R.id.btnCam).performClick();
        // Turning location off makes room for the camera, which changes the mask to 1 | 4 | 8,
        // that is 13, the value later expected in the preview and the stored tell.
        assertEquals(1 | 4 | 8, chosen(popup));
        assertTrue(popup.isFinishing());
        // The popup's own result code and intent are handed back to Compose, just as the framework
        // would on return.
        shadowOf(compose).receiveResult(options.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        // The preview shows the draft with the chosen options, as the friend would see it.
        ((EditText) compose.findViewById(R.id.edtCompose)).setText("Lunch at one?");
        compose.findViewById(R.id.imgPreview).performClick();
        Intent preview = AppRun.nextStarted(compose);
        assertEquals(IncomingFlash.class.getName(), preview.getComponent().getClassName());
        // The demo extra marks the incoming screen as a preview rather than a real incoming flash.
        assertTrue(preview.getBooleanExtra("demo", false));
        Flash draft = new Flash();
        draft.inflateFromBundle(preview.getBundleExtra("flash"));
        assertEquals("Lunch at one?", draft.msg);
        assertEquals(13, draft.buttons);
        assertTrue(draft.image.endsWith("images/beach.jpg"));

        // Send: the image is uploaded, the flash stored, indexed and pushed.
        compose.findViewById(R.id.btnPost).performClick();
        // Sending runs through upload, storage and push before the screen finishes, so the wait is
        // long.
        assertTrue(AppRun.idleUntil(compose::isFinishing, 10000));
        assertTrue(ShadowToast.showedToast("Flash sent!"));
        Map<String, Object> tells = (Map<String, Object>) read("tells");
        String key = null;
        // Tell keys end in "|" plus sender plus "|" plus receiver, so the stored flash is found by
        // that suffix and its message text.
        for (String k : tells.keySet())
            if (k.endsWith("|" + ME + "|" + FRIEND) && "Lunch at one?".equals(((Map) tells.get(k)).get("msg")))
                key = k;
        assertNotNull(tells.toString(), key);
        Map<String, Object> tell = (Map<String, Object>) tells.get(key);
        assertEquals(13L, tell.get("buttons"));
        // Sending also writes an index from my number and the tell key to the friend's number, and
        // a pending timestamp under ME and FRIEND joined together.
        assertEquals(FRIEND, read("tellIndex/" + ME + "/" + key));
        assertTrue(read("pending/" + ME + FRIEND + "/" + key) instanceof Long);
        assertTrue(roster.toString(), roster.contains(1L) && roster.indexOf(1L) < roster.indexOf(2L));
        // The stored image is the compressed one, served by the storage stand-in.
        BitmapFactory.Options bounds = AppRun.imageBounds((String) tell.get("image"));
        // The stored image is decoded only for its bounds; it must be a real image no larger than
        // 612 by 816.
        assertTrue(bounds.outWidth > 0 && bounds.outWidth <= 612 && bounds.outHeight <= 816);
        // The friend's token is this install's: the flash rings here before the test ends.
        assertTrue(AppRun.idleUntil(() -> AppRun.notifications().getNotification(PushAPI.STICKY_NOTI) != null, 10000));
    }

    @Test
    public void aRecycledHistoryRowShowsItsOwnReply() throws Exception {
        friend(FRIEND, "Bea", FirebaseInstanceId.getInstance().getToken());
        long now = System.currentTimeMillis();
        // Each pair is a response code and its payload: 9 with an image address, 6 with
        // coordinates and 3 with none, each placed a matching number of seconds in the past.
        for (Object[] answer : new Object[][]{{9, "http://127.0.0.1:9/answer.jpg"}, {6, "12.9,77.6"}, {3, null}}) {
            Flash flash = AppRun.flash(ME, FRIEND, "Where?", now - 1000L * (Integer) answer[0]);
            flash.response = (Integer) answer[0];
            flash.payload = (String) answer[1];
            App.gif().fReference.child("tells/" + flash.key).setValue(flash);
            App.gif().fReference.child("tellIndex/" + ME + "/" + flash.key).setValue(FRIEND);
        }
        ComposeActivity compose = compose(new Intent(AppRun.app(), ComposeActivity.class).putExtra("USER", FRIEND));
        RecyclerView history = (RecyclerView) compose.findViewById(R.id.recyclerView);
        HistoryAdapter adapter = (HistoryAdapter) history.getAdapter();
        assertTrue(AppRun.idleUntil(() -> adapter.getItemCount() == 3 && adapter.getItem(0) != null
                && adapter.getItem(1) != null && adapter.getItem(2) != null, 5000));
        // The array maps each response code to its adapter position; size 10 leaves room for code
        // 9.
        int[] at = new int[10];
        for (int i = 0; i < 3; i++)
            at[adapter.getItem(i).response] = i;

        // One row shown in turn for the photo, the place and the yes, as scrolling does.
        HistoryAdapter.ChatViewHolder row = adapter.onCreateViewHolder(history, 0);
        TextView reply = (TextView) row.itemView.findViewById(R.id.desc);
        adapter.onBindViewHolder(row, at[9]);
        // A photo reply hides the text line, while a place reply shows it.
        assertEquals(View.GONE, reply.getVisibility());
        adapter.onBindViewHolder(row, at[6]);
        assertEquals(View.VISIBLE, reply.getVisibility());
        // The place's address comes after the row moved on to the yes.
        adapter.onBindViewHolder(row, at[3]);
        // The wait gives the place's address lookup time to finish after the holder has moved on;
        // the row must still show the yes text, not that address.
        AppRun.settle(300);
        assertEquals(compose.getString(R.string.ACCEPTED), reply.getText().toString());
    }

    @Test
    public void aFailedPushMarksTheRosterFailed() throws Exception {
        // A token no installed app owns makes the push fail.
        friend(FRIEND, "Bea", "token-of-an-uninstalled-app");
        ComposeActivity compose = compose(new Intent(AppRun.app(), ComposeActivity.class).putExtra("USER", FRIEND));
        ((EditText) compose.findViewById(R.id.edtCompose)).setText("Are you there?");
        compose.findViewById(R.id.btnPost).performClick();
        // Compose finishes straight after send; the failure shows up only later, as a toast.
        assertTrue(compose.isFinishing());
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast("Flash send failed!"), 10000));
        AppRun.settle(100);
        // After a failed push the edge holds 11, no pending entry is left, and the success toast
        // never appears.
        assertEquals(11L, read("roster/" + ME + "/connections/" + FRIEND));
        assertNull(read("pending/" + ME + FRIEND));
        assertFalse(ShadowToast.showedToast("Flash sent!"));
    }

    @Test
    public void theOptionsAreAtMostThreeAnd32ForNone() throws Exception {
        // A mask of all four keeps the first three; none at all answers 32.
        assertEquals(1 | 2 | 4, chosen(options(15)));
        // 32 is the mask for no option at all, so all four switches start unchecked.
        PopupActivity none = options(32);
        assertFalse(checked(none, R.id.btnMsg) || checked(none, R.id.btnLoc) || checked(none, R.id.btnCall) || checked(none, R.id.btnCam));
        none.findViewById(R.id.btnYes).performClick();
        // Clicking yes is refused with the yesno_required toast, and the mask stays 32.
        assertEquals(none.getString(R.string.yesno_required), ShadowToast.getTextOfLatestToast());
        assertEquals(32, chosen(none));
    }

    /**
     * Opens the options popup directly with a flash whose button mask is the given value,
     * bypassing Compose.
     */
    static PopupActivity options(int buttons) {
        Flash flash = new Flash();
        flash.buttons = buttons;
        // The flash is handed over as a bundle, and the popup extra of 1 selects the options
        // popup.
        Intent intent = new Intent(AppRun.app(), PopupActivity.class).putExtra("flash", flash.toBundle()).putExtra("popup", 1);
        return open(PopupActivity.class, intent);
    }

    /** Finishes the options popup; the mask it answers. */
    static int chosen(PopupActivity popup) throws Exception {
        // Finishing the popup and then running the main looper for a second lets any delayed
        // result reach the shadow.
        popup.findViewById(R.id.btnFinish).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // A missing buttons extra would read as 0, which no test here expects.
        return shadowOf(popup).getResultIntent().getIntExtra("buttons", 0);
    }

    @Test
    public void previewSendsNothing() throws Exception {
        friend(FRIEND, "Bea", FirebaseInstanceId.getInstance().getToken());
        ComposeActivity compose = compose(new Intent(AppRun.app(), ComposeActivity.class).putExtra("USER", FRIEND));
        ((EditText) compose.findViewById(R.id.edtCompose)).setText("Movie tonight?");
        compose.findViewById(R.id.imgPreview).performClick();
        IncomingFlash preview = open(IncomingFlash.class, AppRun.nextStarted(compose));
        AppRun.settle(100);
        List<String> shown = AppRun.texts(preview.getWindow().getDecorView());
        // The preview screen labels itself and shows the draft's text.
        assertTrue(shown.toString(), shown.contains("Flash preview") && shown.contains("Movie tonight?"));
        // Answering yes on the glow pad only says what the answer would be.
        View pad = preview.findViewById(R.id.glow_pad_view);
        // The gesture starts at the pad's centre and ends a full width to the right, which the pad
        // reads as a yes.
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x + pad.getWidth(), y, 0));
        assertTrue(preview.isFinishing());
        // The preview ends with a toast whose text ends with YES instead of sending an answer.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("YES"));
        // Eighty seconds of looper time lets every delayed task run, so the checks below also
        // cover anything scheduled to happen later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        AppRun.settle(200);
        assertNull(read("tells"));
        // Nothing may be written: no tells, the edge still at 0, busy not set, and no
        // notifications.
        assertEquals(0L, read("roster/" + ME + "/connections/" + FRIEND));
        assertNotEquals(true, read("preferences/" + ME + "/busy"));
        assertEquals(0, AppRun.notifications().size());
    }

    @Test
    public void aContactsDataLinkOpensComposeForThatNumber() throws Exception {
        friend(FRIEND, "Bea", FirebaseInstanceId.getInstance().getToken());
        // The contact is stored with a plus sign, and its data row id builds the link Compose
        // opens.
        long row = AppRun.contacts().add("Bea", "+" + FRIEND);
        ComposeActivity compose = compose(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row)));
        assertFalse(compose.isFinishing());
        // The friend has no flashes yet, so the empty view shows the no_history text.
        assertTrue(AppRun.texts(compose.findViewById(R.id.emptyView)).contains(compose.getString(R.string.no_history)));
        compose.findViewById(R.id.imgPreview).performClick();
        Flash draft = new Flash();
        draft.inflateFromBundle(AppRun.nextStarted(compose).getBundleExtra("flash"));
        // The draft's phones are the bare digits, even though the contact holds "+" + FRIEND.
        assertEquals(FRIEND, draft.toPhone);
        assertEquals(ME, draft.fromPhone);

        // A link to a row that is gone: the screen says so and closes.
        ComposeActivity gone = open(ComposeActivity.class, new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row + 1)));
        assertTrue(gone.isFinishing());
        assertEquals(gone.getString(R.string.NO_USER), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** Starts Compose and waits until the friend is shown. */
    static ComposeActivity compose(Intent intent) throws Exception {
        // The friend's name loads asynchronously, and a non-empty name field marks that Compose is
        // ready.
        final ComposeActivity compose = open(ComposeActivity.class, intent);
        assertTrue(AppRun.idleUntil(() -> ((TextView) compose.findViewById(R.id.txtName)).getText().length() > 0, 5000));
        return compose;
    }

    /** Writes a user record for a friend, and the roster edges both ways. */
    static void friend(String phone, String name, String token) throws Exception {
        User user = new User();
        user.phone = phone;
        user.name = name;
        user.pushToken = token;
        user.lastOnline = System.currentTimeMillis();
        // Only a friend with a users record and a roster edge can be written to; both edges start
        // at 0 so tests can watch them change.
        App.gif().fReference.child("users/" + phone).setValue(user);
        App.gif().fReference.child("roster/" + ME + "/connections/" + phone).setValue(0);
        App.gif().fReference.child("roster/" + phone + "/connections/" + ME).setValue(0);
        // The short wait lets the writes reach listeners before any activity opens.
        AppRun.settle(50);
    }

    /** An answered flash from me to a friend, as sending one leaves it. */
    static void pastFlash(long time, String msg, String to) {
        Flash flash = AppRun.flash(ME, to, msg, time);
        // Response 3 marks the flash as answered, and the tellIndex entry is what makes it part of
        // my history.
        flash.response = 3;
        App.gif().fReference.child("tells/" + flash.key).setValue(flash);
        App.gif().fReference.child("tellIndex/" + ME + "/" + flash.key).setValue(to);
    }

    /**
     * Works for any view with the id that implements Checkable, and throws ClassCastException for
     * any other view.
     */
    static boolean checked(Activity activity, int id) {
        return ((Checkable) activity.findViewById(id)).isChecked();
    }
}
