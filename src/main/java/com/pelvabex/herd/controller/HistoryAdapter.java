/*
 * Binds a live list of Flash records, kept by a FirebaseArray built from the given query, to a
 * RecyclerView of chat-style rows. The array's change events go first to the optional count
 * callback and then to the matching notify call, so the list animates each insert, change, removal
 * or move. Each bind copies the record and hands the copy to a ChatViewHolder. The holder fills
 * the sender line, the message and a reply area whose form depends on the response code: a map
 * with a place name, a photo, text, or a status string. Rows whose pointer key ends in the user's
 * phone use the reversed layout.
 */
package com.pelvabex.herd.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.FullScreenActivity;
import com.pelvabex.herd.view.customview.CircleImageView;
import com.pelvabex.herd.view.customview.ContactItem;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import needle.Needle;
import needle.UiRelatedTask;

import org.ocpsoft.prettytime.PrettyTime;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ChatViewHolder> {
    /**
     * Source of every row; its count and item order define the adapter's positions.
     */
    FirebaseArray<Flash> mSnapshots;
    Context mContext;
    LayoutInflater mInflater;
    public static final int OUTGOING_WAIT = 70000;
    /**
     * Optional, set by addItemListener; it is told the new row count on each change event, before
     * the list is notified.
     */
    BackendAPI.Callback<Integer> mCallback;

    public HistoryAdapter(Context context, Query ref) {

        // The query orders the rows and items are read back as Flash objects, while getItemPointer
        // exposes each row's key for the view type.
        mSnapshots = new FirebaseArray<Flash>(ref, App.gif().fReference.child("tells"), Flash.class);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSnapshots.setOnChangedListener(new FirebaseArray.OnChangedListener() {
            @Override
            public void onChanged(EventType type, int index, int oldIndex) {
                // The callback sees the count after the change, e.g. 4 after the fourth insert,
                // and runs before the RecyclerView hears of it.
                if (mCallback != null)
                    mCallback.done(mSnapshots.getCount());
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
                        // An event type without a mapping fails loudly rather than leaving the
                        // list out of step with the data.
                        throw new IllegalStateException("Incomplete case statement");
                }
            }
        });
    }
    public HistoryAdapter(Context context, DatabaseReference ref) {
        // A DatabaseReference is a Query, so this only widens the type and shares the main
        // constructor.
        this(context, (Query) ref);
    }

    public void cleanup() {
        // Delegates teardown to the snapshot array, the only thing the adapter listens to.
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
        // A position equal to the count yields 0 without touching the array; otherwise the id is
        // the hash of the record's key, so it follows the record across moves rather than its
        // position.
        return position == mSnapshots.getCount() ? 0 : mSnapshots.getItem(position).key.hashCode();
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 0 is the normal row and type 1, chosen in getItemViewType, the reversed one.
        if (viewType == 0)
            view = mInflater.inflate(R.layout.logitem_location_log, parent, false);
        else
            view = mInflater.inflate(R.layout.logitem_location_log_reverse, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        populateViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // A missing pointer leaves type 0; otherwise a key ending in the user's phone gives type
        // 1, e.g. key "a_42" with phone "42".
        if (mSnapshots.getItemPointer(position) != null) {
            String key = mSnapshots.getItemPointer(position).getKey();
            if (key.endsWith(App.gu().phone))
                viewType = 1;
        }
        return viewType;
    }

    void populateViewHolder(ChatViewHolder holder, int position) {
        final Flash flash = getItem(position);
        if (flash != null) {
            // Each bind gets a fresh copy, so the holder's identity check in the geocoding task
            // treats even a rebind of the same record as new; a null item leaves the holder as it
            // was.
            Flash copyFlash = new Flash(flash);
            holder.populate(copyFlash);
        }
    }

    public void addItemListener(BackendAPI.Callback<Integer> callback) {
        this.mCallback = callback;
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profile;
        TextView txtMessage, txtReply, txtName, txtReplyName;
        ImageView mImage, imgReplyImage;
        ImageView imgReplyOverlay;
        CircleImageView replyProfile;
        View.OnClickListener prefillFlash;
        boolean incoming;
        CountDownTimer timer = null;
        /**
         * The copy last passed to populate; background work compares against it before writing to
         * the views.
         */
        Flash bound;

        public void showLoader(boolean show) {
            // Accent-tinted backgrounds and runs of spaces give an empty row a visible shape until
            // real data arrives.
            if (show) {
                int loadingColor = mContext.getResources().getColor(R.color.colorAccent50);
                profile.setImageDrawable(new ColorDrawable(loadingColor));
                txtMessage.setBackgroundColor(loadingColor);
                txtMessage.setText("                   ");
                txtName.setBackgroundColor(loadingColor);
                txtName.setText("            ");
                txtReply.setBackgroundColor(loadingColor);
                txtReply.setText("                   ");
                replyProfile.setImageDrawable(new ColorDrawable(loadingColor));
                txtReplyName.setBackgroundColor(loadingColor);
                txtReplyName.setText("            ");

            } else {
                // Clears the tints and restores the default pictures; the texts are left for
                // populate to overwrite.
                int loadingColor = mContext.getResources().getColor(R.color.transparent);
                profile.setImageResource(R.drawable.user);
                txtMessage.setBackgroundColor(loadingColor);
                txtName.setBackgroundColor(loadingColor);
                txtReply.setBackgroundColor(loadingColor);
                replyProfile.setImageResource(R.drawable.user);
                txtReplyName.setBackgroundColor(loadingColor);
            }


        }

        public ChatViewHolder(View itemView) {
            super(itemView);
            profile = (CircleImageView) itemView.findViewById(R.id.senderImage);
            txtMessage = (TextView) itemView.findViewById(R.id.title);
            txtName = (TextView) itemView.findViewById(R.id.name);
            mImage = (ImageView) itemView.findViewById(R.id.location_map);
            // Both images start hidden and the row shows placeholders until populate runs.
            mImage.setVisibility(View.GONE);

            txtReply = (TextView) itemView.findViewById(R.id.desc);
            replyProfile = (CircleImageView) itemView.findViewById(R.id.cimg_contactimage);
            txtReplyName = (TextView) itemView.findViewById(R.id.reply_name);
            imgReplyOverlay = (ImageView) itemView.findViewById(R.id.image_overlay);

            imgReplyImage= (ImageView) itemView.findViewById(R.id.reply_map);
            imgReplyImage.setVisibility(View.GONE);
            showLoader(true);
        }

        public void populate(final Flash flash) {
            if (flash != null) {
                // Recorded first so a geocoding task started for an earlier bind can tell it is
                // stale.
                bound = flash;
                showLoader(false);
                incoming = !flash.fromPhone.equals(App.gu().phone);
                // Tapping the text, name or picture hands the record to the compose screen; this
                // cast needs mContext to be a ComposeActivity.
                prefillFlash = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ComposeActivity) mContext).setupFlash(flash);
                    }
                };
                txtMessage.setOnClickListener(prefillFlash);
                txtReply.setOnClickListener(prefillFlash);
                profile.setOnClickListener(prefillFlash);
                txtName.setOnClickListener(prefillFlash);


                // Shown again on every bind because the last reply branch below hides it and
                // holders are reused.
                itemView.findViewById(R.id.reply_container).setVisibility(View.VISIBLE);
                if (flash.image != null) {
                    mImage.setVisibility(View.VISIBLE);
                    Utils.lazyLoadImage(mImage, R.color.black_30, mContext, flash.image);
                    mImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // From API 21 the image opens with a shared-element transition named
                            // "shareImage", which needs an Activity context; older versions start
                            // the screen plainly, and both pass the url under "url".
                            if (Build.VERSION.SDK_INT >= 21) {
                                Intent transitionIntent = new Intent(mContext,
                                        FullScreenActivity.class);
                                Pair<View, String> imagePair = Pair.create((View) mImage, "shareImage");
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeSceneTransitionAnimation((Activity) mContext, imagePair);
                                transitionIntent.putExtra("url", flash.image);
                                ActivityCompat.startActivity((Activity) mContext, transitionIntent, options.toBundle());
                            } else {
                                Intent intent = new Intent(mContext, FullScreenActivity.class);
                                intent.putExtra("url", flash.image);
                                mContext.startActivity(intent);
                            }

                        }
                    });
                } else
                    mImage.setVisibility(View.GONE);
                // Reset on every bind; only the location and photo branches show the image, and
                // only the photo branch hides the text.
                imgReplyImage.setVisibility(View.GONE);
                txtReply.setVisibility(View.VISIBLE);
                // 6: location reply, payload is "lat,lng[,label]"
                if (flash.response == ContactItem.State.LOCATION && flash.payload != null && !flash.payload.startsWith("null")
                        && flash.payload.split(",").length >= 2) {
                    // Reached only with a non-null payload that does not start with "null" and
                    // splits into at least two parts, e.g. "12.9,77.6"; the first two parts become
                    // the static map's centre.
                    imgReplyImage.setVisibility(View.VISIBLE);
                    String[] point = flash.payload.split(",");
                    String geoUri = "http://maps.google.com/maps/api/staticmap?center=" + point[0] + "," + point[1] + "&zoom=15&size=600x400&sensor=false";
                    Utils.lazyLoadImage(imgReplyImage, R.color.black_30, mContext, geoUri);
                    // Runs off the UI thread, then posts the result. Exactly three parts means the
                    // third is the label, so "12.9,77.6,Home" shows "Home"; any other count, such
                    // as "1,2,A,B", asks the Geocoder for one address and joins its lines with
                    // commas.
                    Needle.onBackgroundThread().execute(
                            new UiRelatedTask<String>() {
                                @Override
                                protected String doWork() {
                                    String locString = "";
                                    try {
                                        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                                        String[] strings = flash.payload.split(",");
                                        // Both coordinates are parsed even when a label is
                                        // present, so a bad number gives the empty string instead
                                        // of the label.
                                        double lat = Double.parseDouble(strings[0]);
                                        double lng = Double.parseDouble(strings[1]);
                                        if (strings.length == 3) {
                                            locString = strings[2];
                                        } else {
                                            List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);


                                            // No address found leaves the empty string, which then
                                            // blanks the reply text.
                                            if (null != listAddresses && listAddresses.size() > 0) {
                                                Address address = listAddresses.get(0);
                                                locString = "";
                                                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                                    locString += address.getAddressLine(i);
                                                    if (i < address.getMaxAddressLineIndex())
                                                        locString += ",";
                                                }
                                            }
                                        }
                                    } catch (IOException ignored) {
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // I/O and parse failures also end here with the empty string.
                                    return locString;
                                }

                                @Override
                                protected void thenDoUiRelatedWork(String result) {
                                    // A holder rebound meanwhile shows another record.
                                    if (bound == flash)
                                        txtReply.setText(result);
                                }
                            });
                    View.OnClickListener geoClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The payload's coordinates are both the map point and the query,
                            // labelled with the sender name and time text shown in txtName, e.g.
                            // "geo:12.9,77.6?z=15&q=12.9,77.6(name text)".
                            String geoUri = "geo:" + point[0] + "," + point[1] + "?z=15&q=" + point[0] + "," + point[1] + "(" + txtName.getText().toString() + ")";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                            mContext.startActivity(intent);
                        }
                    };
                    // The place name shares the map's handler, replacing the compose handler set
                    // above.
                    imgReplyImage.setOnClickListener(geoClick);
                    txtReply.setOnClickListener(geoClick);
                } else if (flash.response == ContactItem.State.PHOTO && flash.payload != null) {
                    // 9: photo reply, payload is the image url
                    imgReplyImage.setVisibility(View.VISIBLE);
                    // A photo reply shows only the image, which opens full screen like the message
                    // image but with the payload as the url.
                    txtReply.setVisibility(View.GONE);
                    Utils.lazyLoadImage(imgReplyImage, R.color.black_30, mContext, flash.payload);
                    imgReplyImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                Intent transitionIntent = new Intent(mContext,
                                        FullScreenActivity.class);
                                Pair<View, String> imagePair = Pair.create((View) imgReplyImage, "shareImage");
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeSceneTransitionAnimation((Activity) mContext, imagePair);
                                transitionIntent.putExtra("url", flash.payload);
                                ActivityCompat.startActivity((Activity) mContext, transitionIntent, options.toBundle());
                            } else {
                                Intent intent = new Intent(mContext, FullScreenActivity.class);
                                intent.putExtra("url", flash.payload);
                                mContext.startActivity(intent);
                            }
                        }
                    });
                } else if (flash.response == ContactItem.State.MSG) {
                    // 5: text reply
                    txtReply.setText(flash.payload);
                    txtReply.setVisibility(View.VISIBLE);
                } else if (flash.response >= ContactItem.State.ACCEPT && flash.response != ContactItem.State.FAILED)
                    txtReply.setText(getResponseString(flash.response));
                else {
                    // Anything the earlier tests skip, a location or photo record with an unusable
                    // payload included, lands here only if its code is below ACCEPT or is FAILED,
                    // and the whole reply area is hidden.
                    itemView.findViewById(R.id.reply_container).setVisibility(View.GONE);
                }
                if (itemView.findViewById(R.id.reply_container).isShown())
                    txtReplyName.setText("");

                android.util.Pair<String, String> namePic;

                String phone = flash.fromPhone;

                // The pair's first value is the display name and its second a picture url; when
                // the url is null the picture stays the default restored by showLoader(false), not
                // a previous row's.
                namePic = App.gif().getNamePic(phone);
                if(namePic.second != null)
                Utils.lazyLoadImage(profile, R.drawable.user, mContext, namePic.second);

                String text = namePic.first;
                // The timestamp is shifted by the app's offset before PrettyTime turns it into
                // relative text, giving e.g. "Name . 5 minutes ago".
                text += " . " + new PrettyTime().format(new Date((flash.timestamp - (long) App.gif().offsetAdd)));
                txtName.setText(text);

                phone = flash.toPhone;
                namePic = App.gif().getNamePic(phone);
                if(namePic.second != null)
                Utils.lazyLoadImage(replyProfile, R.drawable.user, mContext, namePic.second);
                text = namePic.first;
                // Integer division truncates toward zero: a gap of 45,500 ms gives 45 and "replied
                // in 45 seconds", anything from -999 to 999 ms counts as instant, and negative or
                // over-300 gaps add nothing.
                long seconds = ((flash.delay - flash.timestamp) / 1000);
                if (seconds == 0) {
                    text += mContext.getString(R.string.replied_instantly);
                } else if (seconds >= 0 && seconds <= 300) {
                    text += mContext.getString(R.string.replied_in) + seconds + mContext.getString(R.string.seconds);
                }

                txtReplyName.setText(text);
                txtMessage.setText(flash.msg);
                // Links are added after the text is set, since Linkify scans the text currently in
                // the view.
                Linkify.addLinks(txtMessage, Linkify.ALL);

                Linkify.addLinks(txtReply, Linkify.ALL);
                // Picture tint, overlay colour and overlay icon all follow the response code,
                // whichever reply branch ran above.
                replyProfile.setColorFilter(ContactItem.State.getColorForState(flash.response));
                imgReplyOverlay.setBackgroundColor(ContactItem.State.getColorForState(flash.response));
                imgReplyOverlay.setImageResource(ContactItem.State.getDrawableForState(flash.response));
            }
        }
    }

    private String getArrow(boolean isIncoming) {
        return isIncoming ? mContext.getString(R.string.incoming_arrow) : mContext.getString(R.string.outgoing_arrow);
    }

    /**
     * Maps a response code to its label through the application context, so it works without an
     * adapter; codes not listed, such as MSG, give the empty string.
     */
    public static String getResponseString(int response) {
        String ret = "";
        switch (response) {
            case ContactItem.State.ACCEPT:
                ret = App.gi().getApplicationContext().getString(R.string.ACCEPTED);
                break;
            case ContactItem.State.REJECT:
                ret = App.gi().getApplicationContext().getString(R.string.REJECTED);
                break;
            case ContactItem.State.CALL:
                ret = App.gi().getApplicationContext().getString(R.string.CALLBACK);
                break;
            case ContactItem.State.MISSED:
                ret = App.gi().getApplicationContext().getString(R.string.MISSED_FLASH);
                break;
            case ContactItem.State.FAILED:
                ret = App.gi().getApplicationContext().getString(R.string.NOT_REACHED_FLASH);
                break;
            case ContactItem.State.BUSY:
                ret = App.gi().getApplicationContext().getString(R.string.BUSY_FLASH);
                break;
            case ContactItem.State.PHOTO:
                ret = App.gi().getApplicationContext().getString(R.string.SENT_PHOTO);
                break;
        }
        return ret;
    }
}
