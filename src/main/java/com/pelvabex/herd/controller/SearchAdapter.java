/*
 * Lists contacts as Friend rows with text filtering. mContacts keeps every contact and mFilter
 * holds the visible subset. The adapter registers as each Friend's status listener and, in done(),
 * swaps a reported Friend into mFilter by phone. Binding a Friend with FLASHING status reads its
 * pending entry once: it either marks the connection FAILED or starts a countdown of the remaining
 * wait. A click opens compose, cancels a connection or opens a response popup, depending on the
 * status and on whether handleSendImage found a shared image in the HomeActivity intent.
 */
package com.pelvabex.herd.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.model.Friend;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.customview.CircleImageView;
import com.pelvabex.herd.view.customview.ContactItem;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> implements BackendAPI.Callback<Friend> {

    /**
     * The rows currently shown; getItemCount and onBindViewHolder read only this list.
     */
    private ArrayList<Friend> mFilter = new ArrayList<>();
    /**
     * Full contact set that filter() rebuilds mFilter from.
     */
    private ArrayList<Friend> mContacts = new ArrayList<>();
    Context mContext;
    public SearchAdapter(Context context, ArrayList<Friend> friends) {
        mContext = context;
        // Both lists copy the caller's entries, so later changes to the caller's list do not alter
        // them.
        mFilter.addAll(friends);
        mContacts.addAll(friends);
        // Registers this adapter with every Friend so their status changes come back through
        // done().
        for(Friend f: mFilter){
            f.statusListener(this);
        }
    }

    /**
     * Null or empty text shows every contact. Names, phones and text are lowercased before
     * matching.
     */
    public void filter(String text) {
        mFilter.clear();
        // Example: text "Ann" keeps a contact named "Joanna", because both sides become lowercase
        // before contains().
        if(text== null || text.isEmpty()){
            mFilter.addAll(mContacts);
        } else{
            for(Friend user: mContacts){
                if(user.name.toLowerCase().contains(text.toLowerCase()) ||
                        user.phone.toLowerCase().contains(text.toLowerCase())){
                    mFilter.add(user);
                }
            }
        }

        // The visible set can change arbitrarily, so the whole list is refreshed rather than
        // single rows.
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.populate(mFilter.get(position));
    }

    @Override
    public int getItemCount() {
        return mFilter.size();
    }

    @Override
    public void done(Friend object) {

        // set() does not change the list's size, so replacing entries inside the for-each is
        // allowed. A Friend reports itself, the object mContacts holds too, so a later filter
        // shows the new status as well.
        if(mFilter != null && object != null){
            for(Friend f : mFilter) {
                if(f.phone.equals(object.phone)){
                    int position = mFilter.indexOf(f);
                    mFilter.set(position,object);
                    notifyItemChanged(position);
                }
            }
        }

    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView title;
        public ImageView userImage;
        /**
         * Remaining-wait budget used in handleState, in milliseconds: 70000 is 70 seconds.
         */
        public static final int OUTGOING_WAIT = 70000;
        ContactItem contact;
        ImageView imgAction;
        CircleImageView profile;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtName);
            userImage = (ImageView) view.findViewById(R.id.imgProfile);
            contact = (ContactItem) view.findViewById(R.id.contact_item);
            imgAction = (ImageView) itemView.findViewById(R.id.actionImage);
            profile = (CircleImageView) itemView.findViewById(R.id.imgProfile);
            view.setOnClickListener(MyViewHolder.this);
            contact.setOnClickListener(MyViewHolder.this);
            mFriend = null;
            timer = null;



        }

        /**
         * The Friend bound last; handleState, onClick and the asynchronous read all consult it.
         */
        Friend mFriend = null;
        /**
         * Holds at most one countdown per holder; it is cancelled when replaced or when the bound
         * Friend is not FLASHING.
         */
        CountDownTimer timer = null;

        public void populate(Friend friend){
            if(friend != null){
                mFriend = friend;
                title.setText(friend.name);
                Utils.lazyLoadImage(userImage, R.drawable.user,mContext,friend.avatarUri);
                if(friend.status != ContactItem.State.IDLE) {
                    contact.switchToState(friend.status);
                }
                // Clears any animation left on imgAction by a previous bind before the new state
                // is applied.
                imgAction.clearAnimation();
                contact.switchToState(friend.status);

                handleState();
            }

        }

        public void handleState(){

            if(mFriend.status == ContactItem.State.FLASHING ){
                // The read may return after this holder was rebound to another friend.
                final String phone = mFriend.phone;

                // The pending key joins the user's own phone and the friend's phone; the listener
                // fires once and is not kept.
                App.gif().fReference.child("pending").child(App.gu().phone+phone).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if(dataSnapshot != null && dataSnapshot.getValue() != null){
                            Map<String, Long> pendingFlash = (Map<String, Long>) dataSnapshot.getValue();

                            if(pendingFlash != null &&  pendingFlash.size() != 0) {
                                // Only the first key of the map is used as the tell id.
                                String tellId = (String) pendingFlash.keySet().toArray()[0];

                                Long timestamp = pendingFlash.get(tellId);
                                // A stored -1 marks the tell as failed without any timing check.
                                if(timestamp == -1){
                                    App.gif().fReference.child("roster").child(App.gu().phone).child("connections").child(phone).setValue(ContactItem.State.FAILED);
                                    return;
                                }
                                // Remaining = wait − elapsed, where elapsed uses the
                                // offset-adjusted clock. Example: timestamp 100000 and adjusted
                                // now 130000 give 70000 − 30000 = 40000 ms; an adjusted now of
                                // 180000 gives −10000.
                                long time =OUTGOING_WAIT - (System.currentTimeMillis() + (long) App.gif().offsetAdd - timestamp);

                                // An expired tell is marked FAILED and cancelled using the
                                // captured phone, even if the holder now shows another friend.
                                if(time < 0 ){
                                    App.gif().fReference.child("roster").child(App.gu().phone).child("connections").child(phone).setValue(ContactItem.State.FAILED);
                                    new PushAPI().cancelTell(tellId);

                                }else if(phone.equals(mFriend.phone)){
                                    // Only a holder still bound to the same phone starts a
                                    // countdown, and any earlier timer is cancelled first so two
                                    // never run.
                                    if(timer != null) timer.cancel();
                                    timer = new CountDownTimer(time, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                            // Whole seconds left, rounded down: 39800 ms shows 39.
                                            int seconds = (int) millisUntilFinished / 1000;
                                            contact.getCountDownHelper().setCountDown(seconds);
                                        }

                                        public void onFinish() {
                                            // When the wait runs out the tell is cancelled through
                                            // PushAPI.
                                            new PushAPI().cancelTell(tellId);
                                        }
                                    };
                                    timer.start();
                                }

                            }else{
                                // Data present but with no entries is treated as a failed
                                // connection.
                                App.gif().fReference.child("roster").child(App.gu().phone).child("connections").child(phone).setValue(ContactItem.State.FAILED);
                            }

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }else{
                // A Friend that is not FLASHING must not keep a countdown from an earlier bind.
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }

            //compose Pair
            Pair<String,String> namePic =App.gif().getNamePic(mFriend.phone);

            //setname
            title.setText(namePic.first);

            //setimage
            String imgUrl = mFriend.avatarUri == null? namePic.second :  mFriend.avatarUri;
            Utils.lazyLoadImage(profile,R.drawable.user,mContext,imgUrl);

            //correct data
            if(namePic.first.equals(mFriend.phone) &&  mFriend.name != null && mFriend.name.length() > 0){
                title.setText(mFriend.name);
            }

            if(mFriend.avatarUri != null && mFriend.avatarUri.length() >0){
                Utils.lazyLoadImage(profile,R.drawable.user,mContext,mFriend.avatarUri);
            }

        }

        /**
         * Handles clicks on both the row and the ContactItem, as the constructor registers this
         * holder on each.
         */
        public void onClick(final View view) {
            if(mFriend != null){
                // Runs first so sharedImagePath is current for the branch below; once set it is
                // never cleared, so later clicks also go to compose.
                handleSendImage();

                int status = mFriend.status;
                Log.d("NewLog","Friend status "+status);
                // With a shared image the host activity is finished after ComposeActivity starts,
                // handing the image over to it.
                if(status == ContactItem.State.IDLE || sharedImagePath != null){
                    Intent intent = new Intent(mContext, ComposeActivity.class);
                    if (sharedImagePath!= null) {
                        intent.putExtra("IMAGE_URI", sharedImagePath);
                    }
                    intent.putExtra("USER",mFriend.phone);
                    mContext.startActivity(intent);
                    if(sharedImagePath!= null){
                        ((Activity)mContext).finish();
                    }
                }else{
                    // A click while CONNECTING resets the connection to IDLE and deletes its
                    // pending entry.
                    if(status == ContactItem.State.CONNECTING ){
                        App.gif().fReference.child("roster").child(App.gu().phone).child("connections").child(mFriend.phone).setValue(ContactItem.State.IDLE);
                        App.gif().fReference.child("pending").child(App.gu().phone+mFriend.phone).removeValue();
                    }else if(status > ContactItem.State.FLASHING){
                        Log.d("NewLog","start activity "+App.gu().phone+mFriend.phone);
                        Intent intent = new Intent(mContext, PopupActivity.class);
                        intent.putExtra("uid",App.gu().phone+mFriend.phone);
                        intent.putExtra("popup",PopupActivity.RESPONSE_POPUP);
                        mContext.startActivity(intent);
                        App.gif().fReference.child("roster").child(App.gu().phone).child("connections").child(mFriend.phone).setValue(ContactItem.State.IDLE);
                    }
                }
            }
        }

    }

    /**
     * Null until handleSendImage sees an image share.
     */
    public String sharedImagePath;

    /**
     * Casts mContext to HomeActivity. Only an ACTION_SEND intent whose type starts with "image/"
     * is handled: the stream URI is resolved to a path, compressed to a file, and that file's
     * absolute path is stored.
     */
    void handleSendImage() {
        Intent intent = ((HomeActivity)mContext).getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String imagePath = Utils.getPath(mContext, Uri.parse(Utils.getImageUrlWithAuthority(mContext, imageUri)));
                File compressedImageFile = Compressor.getDefault(mContext).compressToFile(new File(imagePath));
                this.sharedImagePath = compressedImageFile.getAbsolutePath();
            }
        }
    }

}
