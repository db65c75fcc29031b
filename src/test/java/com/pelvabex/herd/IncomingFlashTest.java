/*
 * Robolectric tests that drive the incoming-flash screen from end to end. Each test stores a flash
 * from FRIEND to the signed-up user in the backend, posts its notification through PushAPI, and
 * opens the screen from that notification's full-screen intent. It then drags the glow-pad handle
 * onto a target, or fires a notification action. Results are read back from the tells, roster,
 * preferences and pushHistory nodes through AppRun.idleUntil, because the writes land
 * asynchronously. The helpers share `current`, so every ring or open closes the earlier screen
 * first, and open records clock readings around creation for the timeout test.
 */
package com.pelvabex.herd;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.Places;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.IncomingFlash;
import com.pelvabex.herd.view.activity.KillerActivity;
import com.pelvabex.herd.view.customview.BouncingImageView;
import com.pelvabex.herd.view.customview.GlowPadView;
import com.pelvabex.herd.view.customview.TargetDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.pelvabex.herd.AppRun.notifications;
import static com.pelvabex.herd.AppRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering a flash on the incoming screen's glow pad, from its notification, or not at all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingFlashTest {

    private static final String FRIEND = "15555550199";
    private String me;
    private IncomingFlash current;
    /**
     * Wall-clock readings taken just before and just after the screen is created, so the moment
     * the screen read the clock falls between them.
     */
    private final long[] openedWall = new long[2];
    /**
     * Main-looper uptime taken when open begins; the missed-flash test measures its deadline on
     * this clock.
     */
    private long openedUptime;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        // Signing up gives App.gu() a user, and `me` is that user's phone as App.gu() holds it;
        // every backend path below is built from it.
        AppRun.signUp(AppRun.login(), "+15555550100");
        me = App.gu().phone;
    }

    @After
    public void tearDown() {
        AppRun.closeAll();
    }

    @Test
    public void yesOnThePadAnswersAndRepliesToTheSender() throws Exception {
        Flash flash = store(0);
        IncomingFlash screen = ring(flash);
        // Only the first three texts are checked: the title, the sender's number and the message.
        assertEquals(Arrays.asList("Incoming flash", FRIEND, "Coffee?"),
                AppRun.texts(screen.findViewById(R.id.incoming_texts)).subList(0, 3));
        // Ringing sets the recipient's busy flag, and answering clears it again further down.
        assertEquals(true, read("preferences/" + me + "/busy"));
        // Notification 14 is the ringing flash's notification; its two actions are Yes and No,
        // used by index in acceptOrRejectFromTheNotification.
        assertEquals(2, notifications().getNotification(14).actions.length);

        // With buttons 0 the pad shows the targets 3, 5, 6, 7 and 4, so index 0 of 5 (angle 0,
        // right of centre) is target 3, the response checked next.
        drag(screen, 0, 5);
        assertTrue(AppRun.idleUntil(answered(flash, 3), 5000));
        // The reply's delay is a timestamp no earlier than the flash's own timestamp.
        assertTrue((Long) read("tells/" + flash.key + "/delay") >= flash.timestamp);
        // The roster link from the sender to the recipient holds the latest response code.
        assertEquals(3L, read("roster/" + FRIEND + "/connections/" + me));
        assertEquals(false, read("preferences/" + me + "/busy"));
        assertTrue(screen.isFinishing());
        assertEquals(KillerActivity.class.getName(), AppRun.nextStarted(screen).getComponent().getClassName());
        assertNull(notifications().getNotification(14));
        // Sender and recipient share this install: the reply comes back through the backend.
        final String reply = flash.key + me + "|3";
        assertTrue(AppRun.idleUntil(() -> read("pushHistory/" + reply + "/" + reply) != null, 5000));
    }

    @Test
    public void bitmaskPicksTheTargetsAndNoIsAlwaysLast() throws Exception {
        // Each row is a buttons bitmask followed by the enabled target ids in pad order: bit 1
        // adds 5, bit 2 adds 6, bit 4 adds 7 and bit 8 adds 9, between 3 first and 4 last; 0 gives
        // 5, 6 and 7, while 32 adds none. Where 5 and 6 both show, 6 comes first, so 3 gives 3, 6,
        // 5, 4 and 15 gives 3, 6, 5, 7, 9, 4.
        int[][] cases = {{0, 3, 5, 6, 7, 4}, {32, 3, 4}, {1, 3, 5, 4}, {2, 3, 6, 4}, {4, 3, 7, 4},
                {8, 3, 9, 4}, {3, 3, 6, 5, 4}, {15, 3, 6, 5, 7, 9, 4}};
        for (int[] c : cases) {
            Flash flash = store(c[0]);
            IncomingFlash screen = ring(flash);
            List<Integer> shown = new ArrayList<>();
            GlowPadView pad = screen.findViewById(R.id.glow_pad_view);
            // Disabled drawables stay in mTargetDrawables but are not shown, so only enabled ones
            // are collected.
            for (TargetDrawable target : pad.mTargetDrawables)
                if (target.isEnabled())
                    shown.add(target.getTargetId());
            List<Integer> expected = new ArrayList<>();
            for (int i = 1; i < c.length; i++)
                expected.add(c[i]);
            assertEquals("buttons " + c[0], expected, shown);
            // The last shown target is always 4, and dragging to it must answer with response 4.
            drag(screen, shown.size() - 1, shown.size());
            assertTrue("buttons " + c[0], AppRun.idleUntil(answered(flash, 4), 5000));
        }
    }

    @Test
    public void messageIsAQuickReplyOrCustomTextButNeverBlank() throws Exception {
        Flash quick = store(1);
        // Buttons 1 shows 3, 5 and 4, so index 1 of 3 (at 120°) is the message target 5.
        drag(ring(quick), 1, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message target opens a dialog of quick replies; tapping the first one sends its text
        // as the payload with response 5.
        TextView first = dialog.findViewById(R.id.tv1);
        assertEquals("On my way!", first.getText().toString());
        first.performClick();
        assertTrue(AppRun.idleUntil(answered(quick, 5), 5000));
        assertEquals("On my way!", read("tells/" + quick.key + "/payload"));

        Flash custom = store(1);
        drag(ring(custom), 1, 3);
        dialog = ShadowDialog.getLatestDialog();
        // tv5 leads to free text typed into editReply rather than a fixed reply.
        dialog.findViewById(R.id.tv5).performClick();
        EditText text = dialog.findViewById(R.id.editReply);
        text.setText("   ");
        dialog.findViewById(R.id.btnSend).performClick();
        // A blank custom text is refused: after settling, the dialog is still open and the
        // response is still 0, its value before any answer.
        AppRun.settle(300);
        assertTrue(dialog.isShowing());
        assertEquals(0L, read("tells/" + custom.key + "/response"));
        text.setText(" Running late ");
        dialog.findViewById(R.id.btnSend).performClick();
        assertTrue(AppRun.idleUntil(answered(custom, 5), 5000));
        // The sent text is trimmed, so " Running late " is stored as "Running late".
        assertEquals("Running late", read("tells/" + custom.key + "/payload"));
    }

    @Test
    public void locationSendsCoordinatesAndPlaceAndIsGreyWhenUnknown() throws Exception {
        GlowPadView pad = ring(store(2)).findViewById(R.id.glow_pad_view);
        // Without a known location, target index 1 (the location target for buttons 2) shows the
        // disabled icon.
        assertEquals(R.drawable.ic_lockscreen_location_disabled, pad.mTargetDrawables.get(1).getResourceId());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7955);
        here.setLongitude(-122.3937);
        here.setTime(System.currentTimeMillis());
        // Gives the location manager a fresh GPS fix and the geocoder a single address, so the
        // next screen finds both.
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address place = new Address(Locale.US);
        place.setFeatureName("Ferry Building");
        shadowOf(Places.getGeocoder(AppRun.app())).setFromLocation(Collections.singletonList(place));

        // A new flash is rung after the fix is set; the earlier screen is left unanswered.
        Flash flash = store(2);
        IncomingFlash screen = ring(flash);
        pad = screen.findViewById(R.id.glow_pad_view);
        assertEquals(R.drawable.ic_lockscreen_location, pad.mTargetDrawables.get(1).getResourceId());
        drag(screen, 1, 3);
        assertTrue(AppRun.idleUntil(answered(flash, 6), 5000));
        // The payload is latitude, longitude and the address's feature name, joined by commas.
        assertEquals("37.7955,-122.3937,Ferry Building", read("tells/" + flash.key + "/payload"));
    }

    @Test
    public void callbackOpensTheDialerForTheSender() throws Exception {
        // Buttons 4 shows 3, 7 and 4, so index 1 is the call-back target 7, which is also the
        // response code.
        Flash flash = store(4);
        IncomingFlash screen = ring(flash);
        drag(screen, 1, 3);
        assertTrue(AppRun.idleUntil(answered(flash, 7), 5000));
        Intent dial = AppRun.nextStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI puts "+" before the sender's stored key.
        assertEquals(Uri.parse("tel:+" + FRIEND), dial.getData());
    }

    @Test
    public void photoIsCompressedUploadedAndSentAsItsUrl() throws Exception {
        // Buttons 8 shows 3, 9 and 4; target 9 is the photo, which answers with response 9 once
        // the upload ends.
        Flash flash = store(8);
        IncomingFlash screen = ring(flash);
        drag(screen, 1, 3);
        // Settling lets the picker activity start before nextStarted reads it.
        AppRun.settle(300);
        Intent pick = AppRun.nextStarted(screen);
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());

        // Writes a 1600×1200 JPEG into the cache, and the picker returns it as the chosen image.
        File jpeg = AppRun.jpeg(new File(AppRun.app().getCacheDir(), "snap.jpg"), 1600, 1200);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, AppRun.picked(jpeg));
        // The wait is longer than elsewhere because the image is compressed and uploaded before
        // the answer is written.
        assertTrue(AppRun.idleUntil(answered(flash, 9), 10000));

        String url = (String) read("tells/" + flash.key + "/payload");
        BitmapFactory.Options options = AppRun.imageBounds(url);
        assertEquals("image/webp", options.outMimeType);
        // A 1600×1200 photo arrives as an 800×600 WebP, which keeps its 4:3 shape.
        assertEquals(800, options.outWidth);
        assertEquals(600, options.outHeight);
    }

    @Test
    public void unansweredFor75SecondsIsMissed() throws Exception {
        // A flash whose 75 s passed before its screen opened is missed at once, without ringing.
        Flash expired = store(0);
        // Moving the timestamp 80 s back puts the flash past its 75 s limit before any screen
        // exists.
        expired.timestamp -= 80000;
        // The screen is opened straight from an intent, because the helper ring would wait for a
        // notification that an expired flash never rings.
        IncomingFlash gone = open(new Intent(AppRun.app(), IncomingFlash.class).putExtra("flash", expired.toBundle()));
        assertTrue(gone.isFinishing());
        assertNull(notifications().getNotification(14));
        // Response 8 marks a flash as missed.
        assertTrue(AppRun.idleUntil(answered(expired, 8), 5000));
        // Clears the first flash's notifications, so the missed notification checked later belongs
        // to the second flash.
        AppRun.app().getSystemService(NotificationManager.class).cancelAll();

        Flash flash = store(0);
        IncomingFlash screen = ring(flash);
        // Frames (the bouncing picture) no longer move the clock on their own: idleFor is exact.
        ShadowChoreographer.setPaused(true);
        // The 75 s run from the sender's timestamp (wall clock): the countdown takes what was left
        // when the screen was made, some time between openedWall[0] and [1].
        long early = openedUptime + 75000 - (openedWall[1] - flash.timestamp);
        long late = openedUptime + 75000 - (openedWall[0] - flash.timestamp);
        // Idles to 100 ms before the earliest possible deadline; nothing must have been answered
        // or finished yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(early - 100 - SystemClock.uptimeMillis()));
        assertEquals(0L, read("tells/" + flash.key + "/response"));
        assertFalse(screen.isFinishing());

        // Then idles to 100 ms past the latest possible deadline, by which time the screen has
        // timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(late + 100 - SystemClock.uptimeMillis()));
        assertTrue(screen.isFinishing());
        assertEquals("You missed a flash from " + FRIEND,
                notifications().getNotification(PushAPI.NORMAL_NOTI).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(AppRun.idleUntil(answered(flash, 8), 5000));
        assertEquals(8L, read("roster/" + FRIEND + "/connections/" + me));
    }

    @Test
    public void previewOnlyShowsToasts() throws Exception {
        Flash draft = new Flash();
        draft.fromPhone = me;
        draft.toPhone = FRIEND;
        draft.msg = "Coffee?";
        Intent intent = new Intent(AppRun.app(), IncomingFlash.class);
        intent.putExtra("flash", draft.toBundle());
        // The "demo" extra opens the screen as a preview of the user's own draft: no ring, no busy
        // flag and no notification.
        intent.putExtra("demo", true);
        IncomingFlash screen = open(intent);
        assertEquals("Flash preview", AppRun.texts(screen.findViewById(R.id.incoming_texts)).get(0));
        assertNull(notifications().getNotification(14));
        // The busy flag may be absent or false, so only true is ruled out.
        assertFalse(Boolean.TRUE.equals(read("preferences/" + me + "/busy")));

        // Drains the started-activity queue; the loop ends only because nextStarted removes each
        // intent it returns.
        while (AppRun.nextStarted(screen) != null) {
            // what sign-up started (Onboarding, Home) is not the preview's doing
        }
        // YES in a preview shows a toast and finishes the screen, starting nothing.
        drag(screen, 0, 5);
        assertEquals("Respond with YES", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertNull(AppRun.nextStarted(screen));
        close();
        // With the screen gone, 80 s pass (beyond the 75 s limit), and still nothing is written
        // under tells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        AppRun.settle(500);
        assertNull(read("tells"));
    }

    @Test
    public void acceptOrRejectFromTheNotification() throws Exception {
        Flash accepted = store(0);
        // The notification is posted without opening the screen, so its actions answer the flash
        // on their own.
        new PushAPI().sendNotification(accepted);
        AppRun.idleUntil(() -> notifications().getNotification(14) != null, 5000);
        Notification shown = notifications().getNotification(14);
        assertEquals("Yes", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        assertTrue(AppRun.idleUntil(answered(accepted, 3), 5000));
        assertNull(notifications().getNotification(14));

        Flash rejected = store(0);
        new PushAPI().sendNotification(rejected);
        AppRun.idleUntil(() -> notifications().getNotification(14) != null, 5000);
        // Action 1 (No) answers with response 4, and the roster link records 4 as well.
        notifications().getNotification(14).actions[1].actionIntent.send();
        assertTrue(AppRun.idleUntil(answered(rejected, 4), 5000));
        assertEquals(4L, read("roster/" + FRIEND + "/connections/" + me));

        // While the incoming screen rings, its own notification answers and closes it.
        Flash ringing = store(0);
        IncomingFlash screen = ring(ringing);
        // Notification 14 is still shown while the screen rings, and its Yes action both answers
        // and finishes the screen.
        notifications().getNotification(14).actions[0].actionIntent.send();
        assertTrue(AppRun.idleUntil(answered(ringing, 3), 5000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePictureBouncesAgainWhenReattachedAndStopsWithItsScreen() throws Exception {
        IncomingFlash screen = ring(store(0));
        // With frames paused, only idleFor advances the animation, so the bounce is sampled at
        // fixed steps.
        ShadowChoreographer.setPaused(true);
        BouncingImageView picture = screen.findViewById(R.id.incoming_user_image);
        ViewGroup parent = (ViewGroup) picture.getParent();
        int at = parent.indexOfChild(picture);
        // Removing the view and adding it back at the same index detaches and reattaches it; the
        // bounce must start again on attach.
        parent.removeView(picture);
        parent.addView(picture, at);
        assertTrue(bounces(picture));

        // With bounce off and the screen destroyed, the scale must stay fixed over the sampling
        // window.
        picture.setBounce(false);
        close();
        assertFalse(bounces(picture));
    }

    /** A flash from FRIEND to me stored as sendTell stores it; both push tokens are this install's. */
    private Flash store(int buttons) {
        // The timestamp is local time shifted by App.gif().offsetAdd, the same shift a stored
        // flash carries.
        Flash flash = AppRun.flash(FRIEND, me, "Coffee?", System.currentTimeMillis() + (long) App.gif().offsetAdd);
        flash.buttons = buttons;
        // Both tokens belong to this install, so a reply pushed to the sender returns here and
        // shows up in pushHistory.
        flash.pushToken = App.gu().pushToken;
        flash.myToken = App.gu().pushToken;
        // The stored record starts with response 0, which the answered checks wait to see change.
        App.gif().fReference.child("tells").child(flash.key).setValue(flash);
        return flash;
    }

    /** The incoming screen as the received flash's full-screen notification opens it. */
    private IncomingFlash ring(Flash flash) throws Exception {
        close();
        new PushAPI().sendNotification(flash);
        // Waits until notification 14 carries a full-screen intent, then opens the intent that it
        // wraps.
        assertTrue(AppRun.idleUntil(() -> notifications().getNotification(14) != null && notifications().getNotification(14).fullScreenIntent != null, 5000));
        return open(shadowOf(notifications().getNotification(14).fullScreenIntent).getSavedIntent());
    }

    /** Starts the screen; one started before is closed first, as its CLEAR_TOP start does. */
    private IncomingFlash open(Intent intent) throws Exception {
        close();
        // The two wall-clock reads bracket creation, because the screen reads the clock at some
        // point in between.
        openedWall[0] = System.currentTimeMillis();
        openedUptime = SystemClock.uptimeMillis();
        current = AppRun.open(IncomingFlash.class, intent);
        openedWall[1] = System.currentTimeMillis();
        // Settling lets the work posted during creation run before the caller inspects the screen.
        AppRun.settle(200);
        return current;
    }

    /** Ends the screen's life, as the system does once it has finished. */
    private void close() {
        AppRun.close(current);
        current = null;
    }

    /** Drags the handle from the pad's centre onto the k-th of m targets and lets go. */
    private static void drag(Activity screen, int k, int m) {
        GlowPadView pad = screen.findViewById(R.id.glow_pad_view);
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        // Example: a 360×360 pad at window (0, 100) has its centre at (180, 280) and r = 135; k =
        // 1 of m = 3 gives 120°, so the target is at (112.5, ≈163.1).
        float cx = at[0] + pad.getWidth() / 2f;
        float cy = at[1] + pad.getHeight() / 2f;
        double r = 0.375 * Math.min(pad.getWidth(), pad.getHeight());
        double angle = 2 * Math.PI * k / m;
        float tx = (float) (cx + r * Math.cos(angle));
        // Window y grows downward, so the sine is subtracted to make angles run counter-clockwise
        // from the right.
        float ty = (float) (cy - r * Math.sin(angle));
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // A midpoint move comes before the final move, so the handle is dragged rather than
        // jumping to the target.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (cx + tx) / 2, (cy + ty) / 2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, tx, ty, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, tx, ty, 0));
        // Idling runs whatever the release posted, such as the answer or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the picture's scale changes within three seconds. */
    private static boolean bounces(BouncingImageView picture) {
        Set<Float> scales = new HashSet<>();
        // Thirty samples 100 ms apart span three seconds; if only one scale value appears, the
        // picture did not move.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            scales.add(picture.getScaleX());
        }
        return scales.size() > 1;
    }

    private Callable<Boolean> answered(final Flash flash, final long response) {
        // The expected code is boxed as a Long because backend numbers read back as Long, and an
        // Integer would never equal one.
        return () -> Long.valueOf(response).equals(read("tells/" + flash.key + "/response"));
    }
}
