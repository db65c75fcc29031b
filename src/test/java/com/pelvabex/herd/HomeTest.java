/*
 * Tests the Home screen and the Preferences and name lookup rules behind it, on an app session
 * that AppRun starts fresh for each test. The home helper seeds a friend with a user record and an
 * edge to a number without one, then builds HomeActivity and waits until its list has rows. Tests
 * drive Home through search text, menu items, row clicks and the tip card, checking the intents it
 * starts and the values it writes. The remaining tests call Preferences.getNextEvent,
 * Preferences.validate and getNamePic directly and read back what they write or cache.
 */
package com.pelvabex.herd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.activity.CheckInActivity;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.NotificationActivity;
import com.pelvabex.herd.view.activity.ProfileActivity;
import com.pelvabex.herd.view.activity.ProfileEditActivity;
import com.pelvabex.herd.view.customview.ContactItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import static com.pelvabex.herd.AppRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (friends, search, menu, shared image, tip card) and the rules its rows and tips rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Home's helper treats the number ending in 0199 as a roster edge without a user record.
     */
    static final String ME = "15555550100";
    static final String FRIEND = "15555550101";
    static final String OTHER = "15555550102";

    @Before
    public void setUp() throws Exception {
        // Not every test signs up; the ones that need a user do it themselves.
        AppRun.start();
    }

    @Test
    public void homeListsFriendsWithLiveStatusFiltersAndOpensMenus() throws Exception {
        // Whatever name the contacts hold for FRIEND is shown instead of the name in the user
        // record.
        AppRun.contacts("Ana Lima", FRIEND); // the phone book's name, not the record's, is shown
        Intent signedIn = AppRun.signUp(AppRun.login(), "+" + ME);
        App.gif().fReference.child("users/" + OTHER).setValue(user(OTHER, "Benny O", null));
        App.gif().fReference.child("roster/" + ME + "/connections/" + OTHER).setValue(0);
        HomeActivity home = home(signedIn);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.listFriends);
        // The helper adds edges to FRIEND and to a number with no user record, and OTHER is added
        // here; only the two with user records are listed.
        assertEquals(2, list.getAdapter().getItemCount()); // the edge to a non-user is left out
        assertTrue(AppRun.texts(list).containsAll(Arrays.asList("Ana Lima", "Benny O")));

        App.gif().fReference.child("roster/" + ME + "/connections/" + FRIEND).setValue(5);
        // Setting the edge to 5 moves the first row into the MSG state; the wait allows for the
        // change to reach the list.
        assertTrue(AppRun.idleUntil(() -> row(list).getCurrentState() == ContactItem.State.MSG, 2000));

        EditText search = (EditText) home.findViewById(R.id.etSearch);
        search.setText("xavier");
        AppRun.settle(50);
        assertEquals(0, list.getAdapter().getItemCount());
        // Search matches lowercase text, the surname and the number: "0101" is found in FRIEND's
        // number but not in OTHER's, which ends 0102.
        for (String text : new String[]{"ana", "Lima", "Benny", "0101"}) {
            search.setText(text);
            assertEquals(text, 1, list.getAdapter().getItemCount());
        }

        // Each menu item opens the screen at the same index in the second array.
        int[] items = {R.id.action_profile, R.id.action_missed, R.id.action_checkin, R.id.action_edit_profile};
        Class<?>[] screens = {ProfileActivity.class, NotificationActivity.class, CheckInActivity.class, ProfileEditActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), AppRun.nextStarted(home).getComponent().getClassName());
        }
    }

    @Test
    public void sharedImageGoesToComposeForTheTappedFriend() throws Exception {
        Intent signedIn = AppRun.signUp(AppRun.login(), "+" + ME);
        File jpeg = AppRun.jpeg(new File(AppRun.app().getCacheDir(), "shared.jpg"), 64, 48);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg));
        // The app's manifest must route an image share to HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                share.resolveActivity(AppRun.app().getPackageManager()).getClassName());
        // The share intent keeps its action and stream but is pointed at the signed-in Home
        // component.
        HomeActivity home = home(new Intent(share).setComponent(signedIn.getComponent()));

        RecyclerView list = (RecyclerView) home.findViewById(R.id.listFriends);
        // Only FRIEND is listed, so the first child is that friend's row.
        list.getChildAt(0).performClick();
        Intent compose = AppRun.nextStarted(home);
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(FRIEND, compose.getStringExtra("USER"));
        // The image extra is a file path whose decoded width is 64, the width of the shared JPEG,
        // and Home closes after handing it over.
        assertEquals(64, ImageIO.read(new File(compose.getStringExtra("IMAGE_URI"))).getWidth());
        assertTrue(home.isFinishing());
    }

    @Test
    public void tipCardAcceptMarksTheTipAndSharesTheInviteLink() throws Exception {
        HomeActivity home = home(AppRun.signUp(AppRun.login(), "+" + ME));
        View card = home.findViewById(R.id.tipCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The first tip shown is index 1 of the tips array, matching the event number 1 that
        // invite gets first in nextEventFollowsItsOrderAndThreshold.
        assertEquals(home.getResources().getStringArray(R.array.tips)[1],
                ((TextView) card.findViewById(R.id.txtHolder)).getText().toString());

        card.findViewById(R.id.btnAcceptHolder).performClick();
        assertEquals(View.GONE, card.getVisibility());
        // Accepting marks only the invite event and records when the tip was shown.
        assertEquals(Boolean.TRUE, read("preferences/" + ME + "/mEvents/invite"));
        assertEquals(Boolean.FALSE, read("preferences/" + ME + "/mEvents/profile"));
        assertTrue((Long) read("preferences/" + ME + "/lastShown") > 0);
        Intent chooser = AppRun.nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The share goes through a chooser whose wrapped send intent carries the app link.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(CD.DYN_APP_LINK));

        // Within 15 minutes of that tip, a new Home shows none.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.settle(200);
        assertEquals(View.GONE, again.findViewById(R.id.tipCard).getVisibility());
    }

    @Test
    public void nextEventFollowsItsOrderAndThreshold() throws Exception {
        // The order and threshold are checked on a default Preferences object, without any
        // activity.
        Preferences p = Preferences.getDefault(ME);
        String[] seen = {"invite", "profile", "options", "photo", "location"};
        // The event numbers do not follow the names' order: photo gives 5 before location gives 4,
        // and each name is marked seen once its number has been checked.
        int[] next = {1, 2, 3, 5, 4};
        for (int i = 0; i < seen.length; i++) {
            assertEquals(seen[i], next[i], p.getNextEvent());
            p.mEvents.put(seen[i], true);
        }
        assertEquals(0, p.getNextEvent());

        p.mEvents.put("location", false);
        // One minute short of TUT_THRESHOLD since the last tip, nothing is offered; at the
        // threshold itself the unseen location event comes back as 4.
        p.lastShown = System.currentTimeMillis() - Preferences.TUT_THRESHOLD + 60000;
        assertEquals(0, p.getNextEvent());
        p.lastShown = System.currentTimeMillis() - Preferences.TUT_THRESHOLD;
        assertEquals(4, p.getNextEvent());
        // An empty map and a null map both give 0.
        p.mEvents = new HashMap<>();
        assertEquals(0, p.getNextEvent());
        p.mEvents = null;
        assertEquals(0, p.getNextEvent());
    }

    @Test
    public void validateFillsOnlyNullFieldsAndWritesOnlyThen() throws Exception {
        User me = new User();
        me.phone = ME;
        // The app instance is touched first, then the signed-in user is set, so that validate has
        // a phone to write under.
        App.gif();
        App.gi().setUser(me);

        Preferences p = new Preferences();
        p.quickResponses = new ArrayList<>();
        p.mEvents = new HashMap<>();
        p.validate();
        // With both fields present, validate writes nothing.
        assertNull(read("preferences/" + ME));

        p.mEvents = null;
        p.validate();
        assertTrue(p.quickResponses.isEmpty());
        // A null events map becomes five events written as false, while the empty quickResponses
        // list is left alone.
        assertEquals(5, p.mEvents.size());
        assertEquals(Boolean.FALSE, read("preferences/" + ME + "/mEvents/photo"));

        p.quickResponses = null;
        p.mEvents.put("invite", true);
        p.validate();
        // A null quickResponses list becomes four default answers, and the invite event already
        // set to true is kept.
        assertEquals(4, p.quickResponses.size());
        assertEquals(AppRun.app().getString(R.string.custom_message1), read("preferences/" + ME + "/quickResponses/0"));
        assertEquals(Boolean.TRUE, p.mEvents.get("invite"));
    }

    @Test
    public void namePicFallsBackToThePhoneAndTakesTheCachedUserOnlyOverThat() throws Exception {
        // The SIM country is needed because the contact is stored under the national number and
        // looked up with the country code.
        shadowOf((TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        AppRun.Contacts contacts = AppRun.contacts("Bob Contact", "5555550102"); // looked up by national number
        assertNull(App.gif().getNamePic(null));

        // An unknown number returns the number itself as the name and an empty picture.
        Pair<String, String> none = App.gif().getNamePic(FRIEND);
        assertEquals(FRIEND, none.first);
        assertEquals("", none.second);
        assertEquals("Bob Contact", App.gif().getNamePic("15555550102").first);
        contacts.book.clear();
        // The name stays after the phone book is cleared, so the first lookup must have cached it.
        assertEquals("Bob Contact", App.gif().getNamePic("15555550102").first); // cached

        App.gif().updateUserCache(user(FRIEND, "Ann Friend", "http://pic/ann"));
        App.gif().updateUserCache(user("15555550102", "Bobby", ""));
        // With no contact, the user record's name and picture are used.
        assertEquals(Pair.create("Ann Friend", "http://pic/ann"), App.gif().getNamePic(FRIEND));
        // A contact's name wins over the record's name, and an empty record avatar leaves the
        // contact's photo in place; a non-empty avatar replaces it.
        assertEquals(Pair.create("Bob Contact", "content://photo/5555550102"), App.gif().getNamePic("15555550102"));
        App.gif().updateUserCache(user("15555550102", "Bobby", "http://pic/bob"));
        assertEquals(Pair.create("Bob Contact", "http://pic/bob"), App.gif().getNamePic("15555550102"));
    }

    /** Puts a friend (a user) and a non-user into my roster, then starts Home until it lists. */
    private static HomeActivity home(Intent intent) throws Exception {
        App.gif().fReference.child("users/" + FRIEND).setValue(user(FRIEND, "Ann Friend", null));
        App.gif().fReference.child("roster/" + ME + "/connections/" + FRIEND).setValue(0);
        App.gif().fReference.child("roster/" + ME + "/connections/15555550199").setValue(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.listFriends);
        // The list fills asynchronously, so Home is returned only once it has a child view.
        assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000));
        return home;
    }

    private static User user(String phone, String name, String avatar) {
        User user = new User();
        user.phone = phone;
        user.name = name;
        user.avatarUri = avatar;
        return user;
    }

    private static ContactItem row(RecyclerView list) {
        // Returns the ContactItem of the first row shown, which tests use to read its state.
        return (ContactItem) list.getChildAt(0).findViewById(R.id.contact_item);
    }
}
