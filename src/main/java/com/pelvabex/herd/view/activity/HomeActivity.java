/*
 * Drives the signed-in home screen. onCreate wires the list, the hidden tip card and the search
 * field, then reloads the user; a null user closes the screen, otherwise the roster is read and
 * the preferences decide whether a tip shows. Flash bundles arrive three ways: the launch intent,
 * onNewIntent, and the ACTION_FLASHIN broadcast, registered only between onResume and onPause.
 * Each of them goes through showResponse to the response popup.
 */
package com.pelvabex.herd.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.C;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.SearchAdapter;
import com.pelvabex.herd.controller.WrapContentLinearLayoutManager;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.Friend;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;
import com.pelvabex.herd.view.viewholder.InviteViewholder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The signed-in start: the friends from the roster with their status, a search field, a tip card
 * and a menu to the other screens. Replies that come in while it is shown open the response popup.
 */
public class HomeActivity extends AppCompatActivity {

    RecyclerView mList;
    /**
     * Null until showFriends builds it after the roster loads, which is why the search watcher
     * checks it first.
     */
    SearchAdapter mAdapter;
    InviteViewholder mTip;

    /**
     * Registered only while resumed, so a broadcast sent while this screen is in the background
     * does not open the popup from here.
     */
    private final BroadcastReceiver mFlashIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResponse(intent.getBundleExtra(C.BUNDLE_FLASH));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mList = (RecyclerView) findViewById(R.id.listFriends);
        mList.setLayoutManager(new WrapContentLinearLayoutManager(this));
        mTip = new InviteViewholder(findViewById(R.id.tipCard));
        // Hidden until showTip finds a pending event in the preferences.
        mTip.getView().setVisibility(View.GONE);
        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before the friends arrive is not lost, because showFriends applies
                // the field's current text to the new adapter.
                if (mAdapter != null)
                    mAdapter.filter(s.toString());
            }
        });

        App.gif().invalidateUser(new BackendAPI.Callback<User>() {
            @Override
            public void done(User user) {
                // Without a signed-in user there is nothing to list, so the screen closes.
                if (user == null) {
                    finish();
                    return;
                }
                App.gif().reverseRefresh();
                loadFriends(user.phone);
                App.gif().getPreferences(new BackendAPI.Callback<Preferences>() {
                    @Override
                    public void done(Preferences preferences) {
                        if (preferences != null)
                            showTip(preferences);
                    }
                });
            }
        });
        // A bundle in the launch intent opens the popup right away, without waiting for the user
        // load.
        showResponse(getIntent().getBundleExtra(C.BUNDLE_FLASH));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the one that first
        // started the activity.
        setIntent(intent);
        showResponse(intent.getBundleExtra(C.BUNDLE_FLASH));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mFlashIn, new IntentFilter(C.ACTION_FLASHIN));
    }

    @Override
    protected void onPause() {
        // Unregisters in onPause to pair with the registration in onResume.
        unregisterReceiver(mFlashIn);
        super.onPause();
    }

    /**
     * Reads every roster connection that is a user into the user cache, then lists them all.
     */
    void loadFriends(String phone) {
        // One read of the roster's connections, then one read per connection under FB_USERS. The
        // replies come back in any order.
        App.gif().fReference.child(C.FB_ROSTER).child(phone).child(User.CONNECTIONS).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot roster) {
                final ArrayList<Friend> friends = new ArrayList<>();
                // left counts the user reads still outstanding; it is an array so the listeners
                // can decrement it. Every reply, loaded or cancelled, decrements it, and the one
                // that reaches zero shows the list once. For example, with 3 connections left
                // starts at 3 and the third reply calls showFriends.
                final int[] left = {(int) roster.getChildrenCount()};
                for (DataSnapshot connection : roster.getChildren()) {
                    App.gif().fReference.child(C.FB_USERS).child(connection.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot record) {
                            // A null result, or a user without a phone, is skipped but still
                            // counts toward left.
                            User user = App.gif().updateUserCache(record.getValue(User.class));
                            if (user != null && user.phone != null) {
                                Friend friend = new Friend();
                                friend.phone = user.phone;
                                String shown = App.gif().getNamePic(user.phone).first;
                                // Uses the name getNamePic resolves; when that only echoes the
                                // phone back, it falls back to the user's own name, then to the
                                // phone.
                                friend.name = !shown.equals(user.phone) ? shown : user.name != null ? user.name : user.phone;
                                friend.avatarUri = user.avatarUri;
                                friends.add(friend);
                            }
                            if (--left[0] == 0)
                                showFriends(friends);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (--left[0] == 0)
                                showFriends(friends);
                        }
                    });
                }
                // An empty roster starts no reads, so no reply would bring left to zero; the empty
                // list is shown here instead.
                if (left[0] == 0)
                    showFriends(friends);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed roster read still replaces the list, with an empty one.
                showFriends(new ArrayList<Friend>());
            }
        });
    }

    void showFriends(ArrayList<Friend> friends) {
        // Builds a fresh adapter on each call and reapplies the search text, so the list matches
        // what is typed.
        mAdapter = new SearchAdapter(this, friends);
        mList.setAdapter(mAdapter);
        mAdapter.filter(((EditText) findViewById(R.id.etSearch)).getText().toString());
    }

    void showTip(final Preferences preferences) {
        final int event = preferences.getNextEvent();
        if (event == C.E_NONE)
            return;
        // event indexes both names and the tips array, so the order of both must follow the C.E_
        // event numbers. Slot 0 of names is unused.
        final String[] names = {null, C.EVENT_INVITE, C.EVENT_PROFILE, C.EVENT_OPTIONS, C.EVENT_LOCATION, C.EVENT_PHOTO};
        final String[] tips = getResources().getStringArray(R.array.tips);
        mTip.setText(tips[event]);
        mTip.setAcceptListener(getString(event == C.E_INVITE ? R.string.tip_invite_accept : R.string.tip_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting records the time, marks this tip by name and hides the card. Only
                // invite and profile also open another screen.
                preferences.lastShown = System.currentTimeMillis();
                preferences.markTip(names[event]);
                mTip.getView().setVisibility(View.GONE);
                if (event == C.E_INVITE) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // The invite shares the invite text followed by the app link, through a
                    // chooser.
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text) + " " + CD.DYN_APP_LINK);
                    startActivity(Intent.createChooser(share, getString(R.string.tip_invite_accept)));
                } else if (event == C.E_PROFILE) {
                    startActivity(new Intent(HomeActivity.this, ProfileActivity.class));
                }
            }
        });
        mTip.getView().setVisibility(View.VISIBLE);
    }

    void showResponse(Bundle bundle) {
        if (bundle == null)
            return;
        Flash flash = new Flash();
        flash.inflateFromBundle(bundle);
        Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra(C.BUNDLE_POPUP, PopupActivity.RESPONSE_POPUP);
        // The popup's uid joins the sender and recipient phones, e.g. "911111" and "912222" give
        // "911111912222".
        intent.putExtra(C.BUNDLE_UID, flash.fromPhone + flash.toPhone);
        intent.putExtra(C.BUNDLE_FLASH, bundle);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        // Each handled item opens its screen and returns true; any other id goes to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_profile:
                screen = ProfileActivity.class;
                break;
            case R.id.action_missed:
                screen = NotificationActivity.class;
                break;
            case R.id.action_checkin:
                screen = CheckInActivity.class;
                break;
            case R.id.action_edit_profile:
                screen = ProfileEditActivity.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
