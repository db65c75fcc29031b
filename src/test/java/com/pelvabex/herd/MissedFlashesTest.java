/*
 * Drives the missed-flashes list end to end under Robolectric: a user signs up, Home's menu opens
 * the list, and missed flashes from FRIEND are written straight into the database between
 * openings. The first opening has no data and shows the empty view. After one flash, leaving by
 * the up arrow must stamp users/<me>/lastNotify. A second flash with an uploaded picture must then
 * appear beige beside the older white row, and its picture must open full screen. The order
 * matters: the stamp has to land before the second flash is written, or both rows would count as
 * new.
 */
package com.pelvabex.herd;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ServerValue;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.FullScreenActivity;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.NotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;


import static com.pelvabex.herd.AppRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Missed flashes: the unseen rows, the new ones highlighted, lastNotify stamped on leaving. */
@RunWith(RobolectricTestRunner.class)
public class MissedFlashesTest {

    /**
     * Bare digits are the key under users/ and unseen/; signing up passes the same number with a
     * leading "+".
     */
    static final String ME = "15555550100";
    static final String FRIEND = "15555550101";

    @Before
    public void setUp() throws Exception {
        AppRun.start();
    }

    @Test
    public void missedFlashesHighlightTheNewOnesAndLeavingStampsLastNotify() throws Exception {
        // signUp answers the intent that starts Home as ME, so the activity comes up already
        // signed in.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                AppRun.signUp(AppRun.login(), "+" + ME)).setup().get();
        AppRun.settle(100);
        // Both colours come from resources, so the row checks follow the theme rather than fixed
        // numbers.
        int white = home.getResources().getColor(R.color.white);
        int beige = home.getResources().getColor(R.color.background_beige);
        shadowOf(home).clickMenuItem(R.id.action_missed);
        NotificationActivity none = Robolectric.buildActivity(NotificationActivity.class,
                AppRun.nextStarted(home)).setup().get();
        AppRun.settle(200);
        assertEquals(View.VISIBLE, none.findViewById(R.id.emptyView).getVisibility());

        // With no lastNotify stamped yet, this flash is newer than any stamp and must show beige.
        missed("tell1", "Call me", null);
        NotificationActivity first = open(home, 1);
        assertEquals(View.GONE, first.findViewById(R.id.emptyView).getVisibility());
        assertEquals("Call me", text(row(first, 0), R.id.txtMessage));
        assertEquals(beige, background(row(first, 0)));
        // Taken before the up press, so a lastNotify written by that press is at or after it.
        long left = System.currentTimeMillis();
        shadowOf(first).clickMenuItem(android.R.id.home); // the up arrow
        assertTrue((Long) read("users/" + ME + "/lastNotify") >= left);

        String image = upload();
        // Waits until the clock has passed the stamp, so tell2's time is strictly later and counts
        // as new, while tell1 stays at or before the stamp and shows white.
        AppRun.idleUntil(() -> System.currentTimeMillis() > App.gu().lastNotify, 1000);
        missed("tell2", "Look", image);
        NotificationActivity second = open(home, 2);
        assertEquals(View.GONE, second.findViewById(R.id.emptyView).getVisibility());
        // Row 0 is tell1 and row 1 is tell2: the picture clicked below belongs to tell2 and sits
        // at position 1.
        assertEquals(white, background(row(second, 0)));
        assertEquals(beige, background(row(second, 1)));
        assertEquals("Missed flash from " + FRIEND, text(row(second, 1), R.id.txtTitle));

        // Its picture opens full screen.
        row(second, 1).findViewById(R.id.location_map).performClick();
        // The click has to start FullScreenActivity carrying the uploaded URL under "url".
        Intent full = AppRun.nextStarted(second);
        assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(image, full.getStringExtra("url"));
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A plain ColorDrawable does not end the wait, so only some other drawable, such as the
        // loaded picture, passes within 5000.
        assertTrue(AppRun.idleUntil(() -> shown.getDrawable() != null && !(shown.getDrawable() instanceof ColorDrawable), 5000));
    }

    /** Writes a missed flash from FRIEND as the app keeps it: tells/<key> and unseen/<me>/<key>. */
    private static void missed(String key, String msg, String image) {
        // AppRun.flash stamps the current time; key, image and response are set after it.
        Flash flash = AppRun.flash(FRIEND, ME, msg, System.currentTimeMillis());
        flash.key = key;
        flash.image = image;
        flash.response = 11;
        App.gif().fReference.child("tells/" + key).setValue(flash);
        // ServerValue.TIMESTAMP has the database fill in its own time under the unseen entry.
        App.gif().fReference.child("unseen/" + ME + "/" + key).setValue(ServerValue.TIMESTAMP);
    }

    /** A real JPEG uploaded to the storage; answers its download URL. */
    private static String upload() throws Exception {
        File jpeg = AppRun.jpeg(new File(AppRun.app().getCacheDir(), "flash.jpg"), 80, 60);
        // A one-slot array, so the success listener can hand back the URL from its lambda.
        String[] url = {null};
        App.gif().fStorage.getReference("images").child("flash.jpg").putFile(Uri.fromFile(jpeg))
                .addOnSuccessListener(snapshot -> url[0] = snapshot.getDownloadUrl().toString());
        // The wait's result is not checked: if no success arrives within 2000, null is returned.
        AppRun.idleUntil(() -> url[0] != null, 2000);
        return url[0];
    }

    /**
     * Reopens the list through the menu each time and waits up to 3000 until exactly rows children
     * are laid out and the first and last carry non-blank messages, so row() and text() read bound
     * views.
     */
    private static NotificationActivity open(HomeActivity home, int rows) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_missed);
        NotificationActivity missed = Robolectric.buildActivity(NotificationActivity.class,
                AppRun.nextStarted(home)).setup().get();
        RecyclerView list = (RecyclerView) missed.findViewById(R.id.recyclerView);
        assertTrue(AppRun.idleUntil(() -> list.getChildCount() == rows
                && text(row(missed, 0), R.id.txtMessage).trim().length() > 0
                && text(row(missed, rows - 1), R.id.txtMessage).trim().length() > 0, 3000));
        return missed;
    }

    private static View row(NotificationActivity missed, int position) {
        RecyclerView list = (RecyclerView) missed.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // positions open has waited for are used.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // Assumes content_container's background is a ColorDrawable, which is how the highlight
        // colour is read.
        return ((ColorDrawable) row.findViewById(R.id.content_container).getBackground()).getColor();
    }
}
