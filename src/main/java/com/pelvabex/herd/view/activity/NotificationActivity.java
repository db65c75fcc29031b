/*
 * Shows the entries under unseen/<phone> for the current user in a RecyclerView, switching to an
 * empty view when the adapter reports none. The list is built only after App.gif().invalidateUser
 * answers, since the query path uses App.gu().phone. Leaving through finish() stores lastNotify
 * both in the database, as a server timestamp, and on the in-memory user.
 */
package com.pelvabex.herd.view.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.NotificationAdapter;
import com.pelvabex.herd.controller.WrapContentLinearLayoutManager;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.customview.TypefaceSpan;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

public class NotificationActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    WrapContentLinearLayoutManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A SpannableString lets TypefaceSpan set a thin sans-serif face over the whole title,
        // from 0 to s.length().
        SpannableString s = new SpannableString("Missed flashes");
        s.setSpan(new TypefaceSpan(this, Typeface.create("sans-serif-thin", Typeface.NORMAL)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);



        App.gif().invalidateUser(new BackendAPI.Callback<User>() {
            @Override
            public void done(User object) {
                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                recyclerView.setHasFixedSize(true);
                manager = new WrapContentLinearLayoutManager(NotificationActivity.this);
                // Reverse layout with stackFromEnd puts the query's last item at the top and
                // starts the list from there.
                manager.setReverseLayout(true);
                manager.setStackFromEnd(true);
                recyclerView.setLayoutManager(manager);

                Query query = FirebaseDatabase.getInstance().getReference().child("unseen").child(App.gu().phone);
                NotificationAdapter mAdapter = new NotificationAdapter(NotificationActivity.this, query);
                recyclerView.setAdapter(mAdapter);
                // Each time the adapter reports emptiness, this callback shows either the list or
                // emptyView, never both.
                mAdapter.setIsEmpty(new BackendAPI.Callback<Boolean>() {
                    @Override
                    public void done(Boolean isEmpty) {
                        if(isEmpty)
                        {
                            recyclerView.setVisibility(View.GONE);
                            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            recyclerView.setVisibility(View.VISIBLE);
                            findViewById(R.id.emptyView).setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

    }

    /**
     * Overriding finish() ties the lastNotify write to every exit that calls it, including Up here
     * and the default Back handling.
     */
    @Override
    public void finish() {
        super.finish();
        // The database gets the server's time, while the in-memory lastNotify is the device clock
        // plus App.gif().offsetAdd.
        App.gif().fReference.child("users").child(App.gu().phone).child("lastNotify").setValue(ServerValue.TIMESTAMP);
        App.gu().lastNotify = System.currentTimeMillis()+(long) App.gif().offsetAdd;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
