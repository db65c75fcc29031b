/*
 * Exercises the receiving side of a flash on this install. setUp signs up as ME and registers
 * FRIEND with this install's own push token, so a flash addressed to the friend is delivered back
 * here. Flashes are built by incoming(), written to tells by stored(), and sent by push(), which
 * runs the app's push task and waits for the backend's answer. The assertions read the STICKY and
 * NORMAL notifications and database paths such as tells, tellIndex, pushHistory and roster.
 * Serialization is checked by comparing Gson JSON before and after each round trip.
 */
package com.pelvabex.herd;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.push.PushAsyncTask;
import com.pelvabex.herd.view.activity.IncomingFlash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.pelvabex.herd.AppRun.notifications;
import static com.pelvabex.herd.AppRun.read;
import static com.pelvabex.herd.FlashSendTest.FRIEND;
import static com.pelvabex.herd.FlashSendTest.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving a flash (JOBS 7) and the rules on the way: duplicate pushes, busy versus free,
 * validate's checks of the stored tell, and the Flash's map and bundle forms.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashReceiveTest {

    /**
     * These are the notification ids the test looks up: ringing flashes post under STICKY, and
     * missed flashes under NORMAL.
     */
    static final int STICKY = PushAPI.STICKY_NOTI;
    static final int NORMAL = PushAPI.NORMAL_NOTI;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        assertNotNull(AppRun.signUp(AppRun.login(), "+" + ME));
        FlashSendTest.friend(FRIEND, "Bea", FirebaseInstanceId.getInstance().getToken());
    }

    @After
    public void tearDown() {
        // Closes every activity left open, so none carries into the next test.
        AppRun.closeAll();
    }

    @Test
    public void aFlashForThisInstallRingsWithAnOngoingNotification() throws Exception {
        // Sends as the signed-in user to the friend with buttons 7. The friend's token is this
        // install's, so the flash rings here.
        new PushAPI().sendTell(App.gu(), FlashReplyTest.friend(), "Coffee?", null, null, 7);
        assertTrue(AppRun.idleUntil(() -> notifications().getNotification(STICKY) != null, 10000));

        Notification ringing = notifications().getNotification(STICKY);
        // The ongoing flag marks the ringing notification as one the user cannot swipe away.
        assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(ringing.extras.getString(Notification.EXTRA_TITLE).startsWith("Flash from "));
        assertEquals("Coffee?", String.valueOf(ringing.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // actions[0] is Yes, which other tests send to answer a flash.
        assertEquals("Yes", String.valueOf(ringing.actions[0].title));
        assertEquals("No", String.valueOf(ringing.actions[1].title));
        Map<String, Object> tells = (Map<String, Object>) read("tells");
        // The test's only send is the only key under tells, so the first key found is that flash.
        String key = tells.keySet().iterator().next();
        assertEquals(ME, read("tellIndex/" + FRIEND + "/" + key));
        // The pushHistory entry uses the key, then ME, then "|0" as both the node name and its
        // child's name, with the value true.
        assertEquals(true, read("pushHistory/" + key + ME + "|0/" + key + ME + "|0"));

        // The full-screen intent opens the incoming screen with the flash.
        ringing.fullScreenIntent.send();
        // Sending the full-screen intent starts an activity through the application, so that is
        // where the test reads it.
        Intent started = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(IncomingFlash.class.getName(), started.getComponent().getClassName());
        IncomingFlash incoming = AppRun.open(IncomingFlash.class, started);
        List<String> shown = AppRun.texts(incoming.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Coffee?") && shown.contains(incoming.getString(R.string.incoming_flash)));
    }

    @Test
    public void theSamePushTwiceRingsOnce() throws Exception {
        // The flash is stored before it is pushed, so the receiver's check finds the tell.
        Flash flash = stored(incoming("Again?"));
        push(flash);
        assertNotNull(notifications().getNotification(STICKY));
        // Cancelling clears the notification, so the second push would have to post it again. Its
        // absence afterwards shows the duplicate was dropped.
        manager().cancelAll();
        push(flash);
        assertNull(notifications().getNotification(STICKY));
    }

    @Test
    public void theRingingNotificationAnswersOnlyTheFlashItShows() throws Exception {
        Flash first = stored(incoming("First?"));
        push(first);
        Flash second = incoming("Second?");
        // A distinct key keeps the second flash apart from the first, and the second replaces the
        // first in the STICKY notification.
        second.key += "b";
        push(stored(second));
        Notification ringing = notifications().getNotification(STICKY);
        assertEquals("Second?", String.valueOf(ringing.extras.getCharSequence(Notification.EXTRA_TEXT)));

        ringing.actions[0].actionIntent.send();
        AppRun.settle(300);
        assertEquals(3L, read("tells/" + second.key + "/response"));
        // Yes on the notification writes 3 only to the flash it shows. The first flash keeps the
        // response of 1 it was sent with.
        assertEquals(1L, read("tells/" + first.key + "/response"));
    }

    @Test
    public void aBusyUserAnswersBusyAndMissesTheFlash() throws Exception {
        // Busy by preference, then busy on a call: both answer 10 and show a missed flash.
        App.gif().fReference.child("preferences/" + ME + "/busy").setValue(true);
        Flash first = stored(incoming("Now?"));
        push(first);
        // A busy user gets a NORMAL notification instead of a ringing one. The response is 10 both
        // in the tell and in the friend's roster entry for ME.
        assertTrue(AppRun.idleUntil(() -> notifications().getNotification(NORMAL) != null, 10000));
        assertEquals(10L, read("tells/" + first.key + "/response"));
        assertEquals(10L, read("roster/" + FRIEND + "/connections/" + ME));

        App.gif().fReference.child("preferences/" + ME + "/busy").setValue(false);
        manager().cancelAll();
        // With the busy preference cleared, an off-hook call state makes the user busy a second
        // way.
        shadowOf((TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Flash second = stored(incoming("Later?"));
        second.key = second.key + "b";
        // stored() already wrote the flash under its old key, so the flash is written again under
        // the new key that the push carries.
        App.gif().fReference.child("tells/" + second.key).setValue(second);
        push(second);
        assertTrue(AppRun.idleUntil(() -> notifications().getNotification(NORMAL) != null, 10000));
        assertEquals(10L, read("tells/" + second.key + "/response"));
        Notification missed = notifications().getNotification(NORMAL);
        assertTrue(missed.extras.getString(Notification.EXTRA_TITLE).startsWith("You missed a flash from "));
        assertEquals("Later?", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Being busy on a call also leaves nothing ringing.
        assertNull(notifications().getNotification(STICKY));
    }

    @Test
    public void onlyAStoredUnansweredTellRings() throws Exception {
        Flash missing = incoming("Not stored");
        Flash noTime = incoming("No time");
        noTime.key += "t";
        Flash answered = incoming("Answered");
        answered.key += "a";
        App.gif().fReference.child("tells/" + noTime.key).setValue(noTime);
        // The timestamp is overwritten with 0 after the write, so the stored tell has no time.
        App.gif().fReference.child("tells/" + noTime.key + "/timestamp").setValue(0);
        answered.response = 3;
        App.gif().fReference.child("tells/" + answered.key).setValue(answered);
        // The stored copy says 3 (answered), while the pushed copy is reset to 1 (unanswered), so
        // only the stored one shows the answer.
        answered.response = 1;
        for (Flash flash : new Flash[]{missing, noTime, answered})
            push(flash);
        for (Flash flash : new Flash[]{missing, noTime, answered})
            assertEquals(FRIEND, read("tellIndex/" + ME + "/" + flash.key));
        assertNull(notifications().getNotification(STICKY));
        // Not even a NORMAL notification appears for the three rejected flashes.
        assertEquals(0, notifications().size());
    }

    @Test
    public void aFlashSurvivesItsMapAndBundleForms() {
        Flash flash = incoming("Dinner, 8 pm?");
        flash.image = "http://127.0.0.1/images/x.jpg";
        flash.payload = "12.9,77.6,Park";
        flash.response = 6;
        // A delay 4200 ms after the timestamp fills every field, so the round trips cover them
        // all.
        flash.delay = flash.timestamp + 4200;
        flash.buttons = 13;
        String json = new Gson().toJson(flash);

        Flash fromBundle = new Flash();
        fromBundle.inflateFromBundle(flash.toBundle());
        // Comparing Gson JSON checks every serialized field at once.
        assertEquals(json, new Gson().toJson(fromBundle));

        // As a push carries it: every field a string.
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : new Gson().fromJson(json, JsonObject.class).entrySet())
            data.put(e.getKey(), e.getValue().getAsString());
        Flash fromMap = new Flash();
        fromMap.inflateFromMap(data);
        assertEquals(json, new Gson().toJson(fromMap));

        // Keys that are absent leave the fields as they are.
        Map<String, String> reply = new HashMap<>();
        reply.put(Flash.RESPONSE, "5");
        reply.put(Flash.PAYLOAD, "On my way");
        // This map holds only the response and payload keys, and every other field keeps its
        // earlier value.
        fromMap.inflateFromMap(reply);
        assertEquals(5, fromMap.response);
        assertEquals("On my way", fromMap.payload);
        assertEquals("Dinner, 8 pm?", fromMap.msg);
        assertEquals(13, fromMap.buttons);
    }

    // ---- helpers

    /** A flash from the friend to me, sent to this install; the sender's device is elsewhere. */
    static Flash incoming(String msg) {
        // This is a flash from FRIEND to ME, timestamped now. buttons 7 and response 1 make it a
        // fresh, unanswered flash.
        Flash flash = AppRun.flash(FRIEND, ME, msg, System.currentTimeMillis());
        flash.buttons = 7;
        flash.response = 1;
        // pushToken is this install's token, so the push is delivered here.
        flash.pushToken = FirebaseInstanceId.getInstance().getToken();
        flash.myToken = "token-of-the-senders-phone";
        return flash;
    }

    /**
     * Writes the tell under tells/<key> and returns the same flash, so the call can be nested
     * around incoming().
     */
    static Flash stored(Flash flash) {
        App.gif().fReference.child("tells/" + flash.key).setValue(flash);
        return flash;
    }

    /**
     * Pushes the flash through the app's push client and the push backend, and lets this install
     * handle it: the backend delivers before it answers.
     */
    static void push(Flash flash) throws Exception {
        // A one-element array lets the lambda set the flag, because a captured local must be
        // effectively final.
        final boolean[] answered = {false};
        BackendAPI.Callback<String> done = answer -> answered[0] = true;
        new PushAsyncTask().execute(new Pair<>(new Flash(flash), done));
        // The backend answers only after it has delivered, so once the callback has run the settle
        // gives the remaining main-thread work time to post notifications.
        assertTrue(AppRun.idleUntil(() -> answered[0], 10000));
        AppRun.settle(100);
    }

    static NotificationManager manager() {
        return (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
