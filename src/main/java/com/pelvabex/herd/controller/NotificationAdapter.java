/*
 * Shows a live list of Flash entries as notification rows in a RecyclerView, backed by a
 * FirebaseArray built from the given query and the "tells" child of App.gif().fReference. The
 * array's change listener turns each Added, Changed, Removed or Moved event into the matching
 * single-row notify call. Before and after each such call it also reports the current count to
 * mCallback and whether the list is empty to isEmpty. getItemViewType compares each entry's
 * pointer value with App.gu().lastNotify, and onBindViewHolder passes the result to the holder to
 * pick a white or beige background. Holders show placeholder blocks until populate fills them, and
 * cleanup() hands release of the array to mSnapshots.
 */
package com.pelvabex.herd.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.FullScreenActivity;
import com.pelvabex.herd.view.customview.CircleImageView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    public static final int OUTGOING_WAIT = 70000;

    /**
     * Backs every count, item and pointer lookup in the adapter, so getItemCount, getItem and
     * getItemViewType all read the same live state.
     */
    FirebaseArray<Flash> mSnapshots;
    LayoutInflater mInflater;
    Context mContext;


    /**
     * @param ref        The Firebase location to watch for data changes. Can also be a slice of
     *                   a location, using some combination of <code>limit()</code>, <code>startAt()</code>, and
     *                   <code>endAt()</code>.
     */
    public NotificationAdapter(Context context, Query ref) {
        // The query supplies the rows, and the tells child reference and the Flash class go to the
        // array along with it.
        mSnapshots = new FirebaseArray<>(ref,App.gif().fReference.child("tells"), Flash.class);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSnapshots.setLoadProgressive(true);
        // The listener is set inside the constructor, so mCallback and isEmpty are still null for
        // any event fired before their setters run.
        mSnapshots.setOnChangedListener (new FirebaseArray.OnChangedListener() {
            @Override
            public void onChanged(EventType type, int index, int oldIndex) {
                if (mCallback != null) {
                    // The count sent is the one after the change but before RecyclerView is
                    // notified.
                    mCallback.done(NotificationAdapter.this.mSnapshots.getCount());
                }
                // Each event maps to exactly one row-level notification, so only the affected rows
                // rebind; an event type outside the four cases throws instead of leaving the view
                // out of step with the data.
                switch (type) {
                    case Added:
                        notifyItemInserted(index);
                        break;
                    case Changed:
                        notifyItemChanged(index);
                        break;
                    case Removed:
                        notifyItemRemoved(index);
                        break;
                    case Moved:
                        notifyItemMoved(oldIndex, index);
                        break;
                    default:
                        throw new IllegalStateException("Incomplete case statement");
                }
                // Runs after every change, so removing the last remaining entry reports true and
                // the next insertion reports false.
                if (isEmpty != null) {
                    if  (mSnapshots.getCount() == 0) {
                        isEmpty.done(true);
                    }else {
                        isEmpty.done(false);
                    }
                }
            }
        });
    }

    /**
     * Optional listener; stays null until setIsEmpty is called, and a later call replaces the
     * earlier one.
     */
    BackendAPI.Callback<Boolean> isEmpty;
    public void setIsEmpty(BackendAPI.Callback<Boolean> listener){
        this.isEmpty = listener;
    }

    public NotificationAdapter(Context context, DatabaseReference ref) {
        // DatabaseReference is a Query, so the cast only selects the other constructor.
        this(context, (Query) ref);
    }

    /**
     * Call when the adapter is discarded; it delegates entirely to mSnapshots.cleanup().
     */
    public void cleanup() {
        mSnapshots.cleanup();
    }

    @Override
    public int getItemCount() {
        return mSnapshots.getCount();
    }

    public Flash getItem(int position) {
        return mSnapshots.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // A position equal to the count, one past the last entry, returns 0 without reading the
        // array; any other position uses the hash of the Flash key, so an id follows its entry
        // when rows move.
        if(position==mSnapshots.getCount()){
            return 0;
        }else {
            Flash flash = mSnapshots.getItem(position);
            return flash.key.hashCode();
        }
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.logitem_simple_log, parent, false);
        return new NotificationHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {

        // View type 0 is passed as seen (white background) and 1 as unseen (beige).
        populateViewHolder(holder,position,getItemViewType(position) == 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A missing pointer counts as seen. Otherwise, for example, a pointer value of 1500
        // against lastNotify 1000 gives 1, unseen; 900 gives 0.
        if(mSnapshots.getItemPointer(position)==null){
            return 0;
        }
        long time = mSnapshots.getItemPointer(position).getValue(Long.class);
        return time > App.gu().lastNotify ?  1 : 0;
    }

    void populateViewHolder(final NotificationHolder viewHolder, final int position,boolean seen){
        // When getItem returns null the holder is left as it was, which for a fresh holder is the
        // placeholder state.
        final Flash post = getItem(position);
        if (post != null) {
            // The holder is given a new Flash built from post rather than post itself.
            final Flash copy = new Flash(post);
            viewHolder.populate(copy,seen);
        }

    }

    /**
     * Single listener slot: a second call to addItemListener replaces the first.
     */
    BackendAPI.Callback<Integer> mCallback;
    public void addItemListener(BackendAPI.Callback<Integer> callback){
        mCallback = callback;
    }

    public class NotificationHolder extends RecyclerView.ViewHolder {
        TextView txtTime;
        TextView txtMessage;
        TextView txtName;
        CircleImageView profile;
        ImageView mImage;
        LinearLayout container;

        public NotificationHolder(View itemView) {
            super(itemView);
            profile = (CircleImageView) itemView.findViewById(R.id.cimg_contactimage);
            txtMessage = (TextView) itemView.findViewById(R.id.txtMessage);
            txtName = (TextView) itemView.findViewById(R.id.txtTitle);
            txtTime = (TextView) itemView.findViewById(R.id.txtTime);
            mImage = (ImageView) itemView.findViewById(R.id.location_map);
            container = (LinearLayout) itemView.findViewById(R.id.content_container);
            // The image view starts hidden and is only shown by populate when the flash has an
            // image.
            mImage.setVisibility(View.GONE);
            showLoader(true);
        }

        /**
         * true paints accent-colored blocks, with runs of spaces giving the text views their
         * width; false resets backgrounds to transparent and the profile to the default drawable
         * but leaves the text for populate to overwrite.
         */
        public void showLoader(boolean show){
            if(show){
                int color = mContext.getResources().getColor(R.color.colorAccent50);
                profile.setImageDrawable(new ColorDrawable(color));
                txtMessage.setBackgroundColor(color); txtMessage.setText("                   ");
                txtName.setBackgroundColor(color);  txtName.setText("            ");
                txtTime.setBackgroundColor(color); txtTime.setText("                         ");
            }else{
                int color =mContext.getResources().getColor(R.color.transparent);
                profile.setImageResource(R.drawable.user);
                txtMessage.setBackgroundColor(color);
                txtName.setBackgroundColor(color);
                txtTime.setBackgroundColor(color);
            }
        }

        public void populate(final  Flash flash,boolean seen){
            // The background is chosen before the null check, so it is set even when no flash is
            // given.
            if(seen){
                container.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }else{
                container.setBackgroundColor(mContext.getResources().getColor(R.color.background_beige));
            }
            if(flash != null){
                showLoader(false);
                // A new listener is built on each bind and captures this flash, so a recycled
                // holder opens ComposeActivity for its current sender.
                prefillFlash = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent prefillWithFlash = new Intent(mContext,ComposeActivity.class);
                        prefillWithFlash.putExtra("USER", flash.fromPhone);
                        mContext.startActivity(prefillWithFlash);
                    }
                };
                txtMessage.setOnClickListener(prefillFlash);
                profile.setOnClickListener(prefillFlash);
                txtName.setOnClickListener(prefillFlash);

                // Visibility is set on both branches because a recycled holder may still show the
                // previous row's image.
                if(flash.image != null){
                    mImage.setVisibility(View.VISIBLE);
                    Utils.lazyLoadImage(mImage,R.color.black_30,mContext,flash.image);
                    mImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check if we're running on Android 5.0 or higher
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Intent transitionIntent = new Intent(mContext,
                                        FullScreenActivity.class);

                                Pair<View, String> imagePair = Pair.create( (View)mImage, "shareImage");
                                ActivityOptionsCompat options = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation((Activity)mContext, imagePair);
                                transitionIntent.putExtra("url",flash.image);
                                ActivityCompat.startActivity((Activity) mContext,
                                        transitionIntent, options.toBundle());
                            } else {
                                Intent intent = new Intent(mContext, FullScreenActivity.class);
                                intent.putExtra("url",flash.image);
                                mContext.startActivity(intent);
                            }
                        }
                    });

                }else{
                    mImage.setVisibility(View.GONE);
                }

                //compose Pair
                String phone = flash.fromPhone;
                // When namePic.second is null the profile keeps the default drawable set by
                // showLoader(false).
                android.util.Pair<String,String> namePic = App.gif().getNamePic(phone);

                //setimage
                if(namePic.second!= null)Utils.lazyLoadImage(profile,R.drawable.user,mContext,namePic.second);

                //setname
                String name = namePic.first;
                // The sender name comes from getNamePic rather than from the flash.
                name = "Missed flash from "+name;
                txtName.setText(name);

                //setmsg
                txtMessage.setText(flash.msg);
                // Linkify runs after setText, because it scans the text already in the view.
                Linkify.addLinks(txtMessage, Linkify.ALL);

                PrettyTime p = new PrettyTime();
                // Subtracts the offset that SearchAdapter adds to the local clock, mapping a
                // stored timestamp to local time: 10000 with offsetAdd 500 gives 9500.
                long actual = flash.timestamp - (long) App.gif().offsetAdd;

                // PrettyTime turns the date into a relative phrase measured from the current time.
                txtTime.setText(p.format(new Date(actual)));

            }
        }

        /**
         * Replaced on every populate with a listener bound to the current flash.
         */
        View.OnClickListener prefillFlash;

    }

}
