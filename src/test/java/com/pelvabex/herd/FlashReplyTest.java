/*
 * Tests the sender's side after a flash has gone out: replies arriving, the response popup, and
 * Home's countdown and missed states. setUp routes every non-loopback connection to a proxy on
 * loopback that refuses it. It then starts the app, signs up as ME, registers FRIEND with this
 * install's token and opens Home, so flashes sent to the friend and the friend's replies both land
 * here. The roster values the test checks are 1 (CONNECTING), 2 (FLASHING), 3 after a yes, and 11
 * after a miss. Pending entries live under ME+FRIEND. The helpers build replies and stale entries
 * and find Home's row for Bea.
 */
package com.pelvabex.herd;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.controller.SearchAdapter;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.FullScreenActivity;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.customview.ContactItem;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.pelvabex.herd.AppRun.notifications;
import static com.pelvabex.herd.AppRun.read;
import static com.pelvabex.herd.FlashReceiveTest.push;
import static com.pelvabex.herd.FlashSendTest.FRIEND;
import static com.pelvabex.herd.FlashSendTest.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sender's side after a flash went out: a reply reaching the sender (JOBS 9) and the outgoing
 * timeout on Home's list (JOBS 10).
 */
@RunWith(RobolectricTestRunner.class)
public class FlashReplyTest {

    /**
     * The default selector is saved at construction and restored in tearDown, so other tests keep
     * normal routing.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Static maps come from maps.google.com: outside loopback every connection is refused.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))
                    return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        AppRun.start();
        Intent start = AppRun.signUp(AppRun.login(), "+" + ME);
        FlashSendTest.friend(FRIEND, "Bea", FirebaseInstanceId.getInstance().getToken());
        home = AppRun.open(HomeActivity.class, start);
        // The settle gives Home time to load its friend list before a test starts.
        AppRun.settle(300);
    }

    @After
    public void tearDown() {
        AppRun.closeAll();
        ProxySelector.setDefault(proxies);
    }

    @Test
    public void aReplyNotifiesTheSenderAndOpensTheResponse() throws Exception {
        // With the process marked cached, the reply posts a NORMAL notification. The next test
        // marks it foreground and expects none.
        background(true);
        new PushAPI().sendTell(App.gu(), friend(), "Coffee?", null, null, 7);
        // Sent (the roster FLASHING) and ringing here, the friend's install.
        assertTrue(AppRun.idleUntil(() -> Long.valueOf(2).equals(read("roster/" + ME + "/connections/" + FRIEND))
                && notifications().getNotification(PushAPI.STICKY_NOTI) != null, 10000));
        // The friend says yes from the ringing notification.
        notifications().getNotification(PushAPI.STICKY_NOTI).actions[0].actionIntent.send();

        assertTrue(AppRun.idleUntil(() -> notifications().getNotification(PushAPI.NORMAL_NOTI) != null, 10000));
        Notification reply = notifications().getNotification(PushAPI.NORMAL_NOTI);
        // The title is the flashmoji string followed by the yes string.
        assertEquals(home.getString(R.string.flashmoji) + home.getString(R.string.yes), reply.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coffee?", String.valueOf(reply.extras.getCharSequence(Notification.EXTRA_TEXT)));

        PopupActivity popup = response();
        List<String> shown = AppRun.texts(popup.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Coffee?") && shown.contains(popup.getString(R.string.ACCEPTED)));
        assertTrue(shown.toString(), shown.toString().contains("replied"));
        assertEquals(3L, read("roster/" + ME + "/connections/" + FRIEND));
        // After the reply, the roster holds 3 and the pending node for ME+FRIEND is gone.
        assertNull(read("pending/" + ME + FRIEND));

        popup.findViewById(R.id.btnFinish).performClick();
        Intent compose = AppRun.nextStarted(popup);
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        // Finish opens a compose screen addressed to the friend through the USER extra.
        assertEquals(FRIEND, compose.getStringExtra("USER"));
    }

    @Test
    public void theResponseShowsTheMessageThePlaceOrThePhoto() throws Exception {
        background(false);
        // Response 5 with a text payload. Because reply() sets delay 42000 ms after the timestamp,
        // the popup reads " replied in 42 seconds".
        PopupActivity popup = response(reply(5, "On my way"));
        List<String> shown = AppRun.texts(popup.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("On my way") && shown.contains(" replied in 42 seconds"));
        assertEquals(View.GONE, popup.findViewById(R.id.location_map).getVisibility());
        assertNull(notifications().getNotification(PushAPI.NORMAL_NOTI));

        // Response 6 takes a "lat,lng,name" payload. The map shows, and the name fills the
        // description once it loads.
        final PopupActivity place = response(reply(6, "40.78,-73.96,Central Park"));
        assertEquals(View.VISIBLE, place.findViewById(R.id.location_map).getVisibility());
        assertTrue(AppRun.idleUntil(() -> "Central Park".equals(((TextView) place.findViewById(R.id.desc)).getText().toString()), 3000));

        // For response 9 the payload is a photo URL. Clicking the map view opens it full screen
        // with that url extra.
        PopupActivity photo = response(reply(9, "http://127.0.0.1:9/answer.jpg"));
        assertTrue(AppRun.texts(photo.getWindow().getDecorView()).contains(photo.getString(R.string.SENT_PHOTO)));
        photo.findViewById(R.id.location_map).performClick();
        Intent full = AppRun.nextStarted(photo);
        assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/answer.jpg", full.getStringExtra("url"));

        // A pending entry whose flash is gone: the popup closes.
        App.gif().fReference.child("pending/" + ME + FRIEND + "/gone").setValue(1L);
        PopupActivity gone = AppRun.open(PopupActivity.class, new Intent(AppRun.app(), PopupActivity.class)
                .putExtra("popup", PopupActivity.RESPONSE_POPUP).putExtra("uid", ME + FRIEND));
        AppRun.settle(200);
        assertTrue(gone.isFinishing());
    }

    @Test
    public void aFlashingRowCountsDownAndIsMissedAfter70Seconds() throws Exception {
        new PushAPI().sendTell(App.gu(), friend(), "Up?", null, null, 7);
        assertTrue(AppRun.idleUntil(() -> Long.valueOf(2).equals(read("roster/" + ME + "/connections/" + FRIEND)), 10000));
        String key = ((Map<String, Object>) read("tells")).keySet().iterator().next();
        final TextView countdown = (TextView) row().findViewById(R.id.contactCountDown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int left = Integer.parseInt(countdown.getText().toString());
        // Ten seconds into a 70-second limit leaves at most 60. The lower bound of 55 leaves a few
        // seconds of slack.
        assertTrue("countdown " + left, left >= 55 && left <= 60);
        assertNull(read("unseen/" + FRIEND + "/" + key));

        // Another 61 s takes the total past 70. The tell then gets response 11 and a delay, an
        // unseen entry is written for the friend, and the roster shows 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppRun.settle(100);
        assertEquals(11L, read("tells/" + key + "/response"));
        assertTrue(read("tells/" + key + "/delay") instanceof Long);
        assertTrue(read("unseen/" + FRIEND + "/" + key) instanceof Long);
        assertEquals(11L, read("roster/" + ME + "/connections/" + FRIEND));

        // A tap on a row still CONNECTING gives it up.
        App.gif().fReference.child("roster/" + ME + "/connections/" + FRIEND).setValue(1);
        // Roster 1 plus a pending entry puts the row in CONNECTING. Tapping it sets the roster to
        // 0 and deletes the pending node.
        App.gif().fReference.child("pending/" + ME + FRIEND + "/" + key).setValue(System.currentTimeMillis());
        AppRun.settle(100);
        row().performClick();
        AppRun.settle(100);
        assertEquals(0L, read("roster/" + ME + "/connections/" + FRIEND));
        assertNull(read("pending/" + ME + FRIEND));
    }

    @Test
    public void leavingHomeStopsTheFlashingRowsRipple() throws Exception {
        // Frames run only as the clock moves, here 10 ms at a time, so the ripple (which Robolectric
        // repeats only once) still runs when the row shows FLASHING.
        ShadowChoreographer.setPaused(true);
        new PushAPI().sendTell(App.gu(), friend(), "Up?", null, null, 7);
        assertTrue(AppRun.idleUntil(() -> {
            // Each poll moves the clock 10 ms, so the ripple's frames run while the test waits for
            // FLASHING.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return contact().getCurrentState() == ContactItem.State.FLASHING;
        }, 10000));
        ContactItem flashing = contact();
        AppRun.close(home);
        // The invalidation flag is cleared after Home closes. If 500 ms later the view still has
        // not been invalidated, the ripple has stopped drawing.
        shadowOf(flashing).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shadowOf(flashing).wasInvalidated());
    }

    @Test
    public void aStalePendingEntryIsMissedAtOnceUnlessAnswered() throws Exception {
        // Two flashes pending for longer than 70 s: one unanswered, one the friend answered.
        String other = "15555550188";
        FlashSendTest.friend(other, "Cy", "token-elsewhere");
        // Eighty seconds ago is past the 70-second limit, so both entries are stale as soon as
        // Home opens again.
        long then = System.currentTimeMillis() - 80000;
        Flash open = stale(FRIEND, then, 1);
        Flash answered = stale(other, then, 4);
        home.finish();
        home = AppRun.open(HomeActivity.class, new Intent(AppRun.app(), HomeActivity.class));
        AppRun.settle(500);
        // The unanswered flash becomes 11 and gets an unseen entry. The answered one keeps 4 and
        // gets no unseen entry, yet both roster entries become 11.
        assertEquals(11L, read("tells/" + open.key + "/response"));
        assertTrue(read("unseen/" + FRIEND + "/" + open.key) instanceof Long);
        assertEquals(11L, read("roster/" + ME + "/connections/" + FRIEND));
        assertEquals(11L, read("roster/" + ME + "/connections/" + other));
        assertEquals(4L, read("tells/" + answered.key + "/response"));
        assertNull(read("unseen/" + other));
    }

    @Test
    public void aRowReboundBeforeItsPendingReadLeavesTheNextFriendAlone() throws Exception {
        String other = "15555550188";
        FlashSendTest.friend(other, "Cy", "token-elsewhere");
        home.finish();
        home = AppRun.open(HomeActivity.class, new Intent(AppRun.app(), HomeActivity.class));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.listFriends);
        // Two rows are expected: Bea and Cy.
        assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
        SearchAdapter adapter = (SearchAdapter) list.getAdapter();
        SearchAdapter.MyViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        // The holder is bound by hand at position 0 to learn which position shows Bea, since the
        // list order is not fixed.
        int bea = "Bea".equals(holder.title.getText().toString()) ? 0 : 1;
        // The roster is set to FLASHING and settled before stale() adds Bea's pending entry from
        // 80 s ago.
        App.gif().fReference.child("roster/" + ME + "/connections/" + FRIEND).setValue(2);
        AppRun.settle(100);
        stale(FRIEND, System.currentTimeMillis() - 80000, 1);

        // A row shows Bea, FLASHING, and is scrolled on to Cy before Bea's pending entry is read.
        adapter.onBindViewHolder(holder, bea);
        // The holder is rebound to Cy at once, before Bea's pending read completes. The read must
        // still mark only FRIEND with 11 and leave Cy at 0.
        adapter.onBindViewHolder(holder, 1 - bea);
        AppRun.settle(300);
        assertEquals(11L, read("roster/" + ME + "/connections/" + FRIEND));
        assertEquals(0L, read("roster/" + ME + "/connections/" + other));
    }

    // ---- helpers

    static User friend() {
        User friend = new User();
        friend.phone = FRIEND;
        friend.pushToken = FirebaseInstanceId.getInstance().getToken();
        return friend;
    }

    /** Whether this app's process counts as in the background. */
    static void background(boolean background) {
        // Builds a single running-process entry for this package, with importance cached for
        // background and foreground otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(AppRun.app().getPackageName(), 1, null);
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) AppRun.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** A reply to a flash I sent 42 s before, pushed back to this install as the friend does. */
    static Flash reply(int response, String payload) throws Exception {
        Flash flash = AppRun.flash(ME, FRIEND, "Where are you?", System.currentTimeMillis() - 42000);
        // Appending the response code gives each reply its own key, so several replies can
        // coexist.
        flash.key += response;
        flash.response = response;
        flash.payload = payload;
        flash.pushToken = FirebaseInstanceId.getInstance().getToken();
        // The timestamp is 42 s in the past and delay adds 42000 to it, which the popup reports as
        // 42 seconds.
        flash.delay = flash.timestamp + 42000;
        push(flash);
        return flash;
    }

    /** The response popup Home opens for the reply that came in. */
    PopupActivity response(Flash... expected) throws Exception {
        // Waits up to 10 s for the next activity Home starts.
        Intent next = AppRun.started(home, null, 10000);
        assertNotNull(next);
        assertEquals(PopupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PopupActivity.RESPONSE_POPUP, next.getIntExtra("popup", 0));
        assertEquals(ME + FRIEND, next.getStringExtra("uid"));
        if (expected.length > 0)
            assertEquals(expected[0].key, next.getBundleExtra("flash").getString(Flash.KEY));
        PopupActivity popup = AppRun.open(PopupActivity.class, next);
        // The popup swings in half a second after its layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return popup;
    }

    /** Home's row for the first friend. */
    View row() throws Exception {
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.listFriends);
        assertTrue(AppRun.idleUntil(() -> list.getChildCount() > 0, 5000));
        // Only the rows on screen are searched. The row whose texts include "Bea" is returned, and
        // otherwise the failure lists every text in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppRun.texts(row).toString().contains("Bea"))
                return row;
        }
        throw new AssertionError("no row for " + FRIEND + ": " + AppRun.texts(list));
    }

    /** The picture of Home's row for the first friend. */
    ContactItem contact() throws Exception {
        return (ContactItem) row().findViewById(R.id.contact_item);
    }

    /** A flash to a friend, pending since then, with the roster at FLASHING. */
    static Flash stale(String to, long then, int response) {
        // Writes the tell, a pending entry stamped then, and roster 2, which together look like a
        // flash that has been FLASHING since then.
        Flash flash = AppRun.flash(ME, to, "Still there?", then);
        flash.response = response;
        App.gif().fReference.child("tells/" + flash.key).setValue(flash);
        App.gif().fReference.child("pending/" + ME + to + "/" + flash.key).setValue(then);
        App.gif().fReference.child("roster/" + ME + "/connections/" + to).setValue(2);
        return flash;
    }
}
