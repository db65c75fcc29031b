/*
 * Checks the session plumbing around a signed-in user. InstanceIDService must store a refreshed
 * push token only once someone has signed in. Sign-up must write presence data under users/<key>.
 * Connectivity broadcasts raise toasts, and screens opened offline switch between their
 * no-internet and main layouts. The network helper only changes what ConnectivityManager reports;
 * each test then sends CONNECTIVITY_ACTION itself so that receivers react.
 */
package com.pelvabex.herd;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvabex.herd.push.InstanceIDService;
import com.pelvabex.herd.view.activity.CheckInActivity;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.pelvabex.herd.AppRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 16-18: the push token refresh, presence, and connectivity (the toast and the no-internet
 * views).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * PHONE is what sign-up takes; KEY, the same digits without "+", is the users/ path segment.
     */
    private static final String PHONE = "+15555550100";
    private static final String KEY = "15555550100";

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        // Every test starts with one contact on the device.
        AppRun.contacts("Ann", "(555) 555-0101");
    }

    @Test
    public void tokenRefreshIsStoredOnlyForASignedInUser() throws Exception {
        // The install's token is made before anyone signs in: the service stores nothing.
        String token = FirebaseInstanceId.getInstance().getToken();
        AppRun.settle(50);
        assertNull(read("users"));

        assertNotNull(AppRun.signUp(AppRun.login(), PHONE));
        // Overwritten with a marker, so the wait below passes only once the refresh writes the
        // real token.
        App.gif().fReference.child("users/" + KEY + "/pushToken").setValue("stale");
        // The service is created and its refresh hook called directly, with no broadcast involved.
        Robolectric.buildService(InstanceIDService.class).create().get().onTokenRefresh();
        AppRun.idleUntil(() -> token.equals(read("users/" + KEY + "/pushToken")), 2000);
        assertEquals(token, read("users/" + KEY + "/pushToken"));
        // The in-memory user must carry the same token as the database.
        assertEquals(token, App.gu().pushToken);
    }

    @Test
    public void settingTheUserWritesPresence() throws Exception {
        long before = System.currentTimeMillis();
        assertNotNull(AppRun.signUp(AppRun.login(), PHONE));

        Map<?, ?> connections = (Map<?, ?>) read("users/" + KEY + "/connections");
        // Exactly one connection entry, set to true.
        assertEquals(1, connections.size());
        assertEquals(Boolean.TRUE, connections.values().iterator().next());
        long lastOnline = (Long) read("users/" + KEY + "/lastOnline");
        // lastOnline must fall between the time taken before sign-up and now.
        assertTrue(lastOnline >= before && lastOnline <= System.currentTimeMillis());
        assertEquals(10L, read("users/" + KEY + "/appVersion"));
    }

    @Test
    public void connectivityShowsAToastAndTheNoInternetViews() throws Exception {
        // An inactive wifi network gives the not-connected toast; mobile data coming up gives its
        // own text.
        network(ConnectivityManager.TYPE_WIFI, false);
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.settle(50);
        assertEquals("Not connected to Internet", ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE, true);
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.settle(50);
        assertEquals("Mobile data enabled", ShadowToast.getTextOfLatestToast());

        // Each screen opened offline shows the no-internet view; back online, its receiver swaps back.
        assertNotNull(AppRun.signUp(AppRun.login(), PHONE));
        // ComposeActivity needs the USER extra with the key; the other two are built without one.
        List<ActivityController<? extends Activity>> screens = Arrays.asList(
                Robolectric.buildActivity(LoginActivity.class),
                Robolectric.buildActivity(ComposeActivity.class, new Intent().putExtra("USER", KEY)),
                Robolectric.buildActivity(CheckInActivity.class));
        for (ActivityController<? extends Activity> screen : screens) {
            // Offline is set before setup, so each screen starts up offline.
            network(ConnectivityManager.TYPE_WIFI, false);
            Activity activity = screen.setup().get();
            AppRun.settle(50);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternet).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());

            network(ConnectivityManager.TYPE_WIFI, true);
            AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppRun.settle(50);
            // Coming back online must also toast, and swap the two layouts back.
            assertEquals("Wifi enabled", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.noInternet).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
            // Each screen is paused before the next is built, so only one is resumed when the next
            // broadcast goes out.
            screen.pause();
        }
    }

    private static void network(int type, boolean connected) {
        // Detailed state and state both follow connected; subtype is 0 and the network is marked
        // available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // This changes only the active network that is reported; callers send the broadcast
        // themselves.
        shadowOf(AppRun.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }
}
