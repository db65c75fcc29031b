/*
 * Shows a popup with a recipient's reply to a sent flash: the popup framework calls initViews to
 * bind the layout's views, then initData, which blanks them into placeholder bars and loads the
 * flash. The flash comes either as a bundle in the launching intent or, through the "uid" pending
 * entry, from the database's "tells" record, and in both cases that pending entry is removed.
 * setup then fills the views through populate and lifts the placeholders. Each path that finds no
 * flash closes the hosting activity, and a location reply adds a map image plus a background
 * reverse geocode.
 */
package com.pelvabex.herd.view.activity.popups;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.HistoryAdapter;
import com.pelvabex.herd.controller.Utils;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.FullScreenActivity;
import com.pelvabex.herd.view.customview.CircleImageView;
import com.pelvabex.herd.view.customview.ContactItem;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;
import com.pelvabex.herd.view.customview.superpopup.PopupHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

public class ResponsePopup implements PopupHelper {

    /**
     * The hosting activity, used as the Context for images, geocoding and intents, and finished
     * when the popup closes.
     */
    private final PopupActivity mActivity;

    TextView txtMessage, txtRecipient, txtSender, txtResponse;
    Button btnFinish;
    ImageView imgOverlay, mImage;
    CircleImageView profile, senderImage;
    RelativeLayout mContent;

    /**
     * ARGB strings: transColor is fully transparent, loaderColor is white at alpha 0x60, the tint
     * of placeholder bars.
     */
    String transColor = "#00000000";
    String loaderColor = "#60ffffff";

    Flash flash;

    public ResponsePopup(PopupActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Needs initViews to have run, since it touches every bound view; initData calls it with true
     * before any data exists, and setup calls it with false after populate.
     */
    public void setBlur(boolean blur){
        if(blur) {
            txtMessage.setBackgroundColor(Color.parseColor(loaderColor));
            txtResponse.setBackgroundColor(Color.parseColor(loaderColor));
            txtRecipient.setBackgroundColor(Color.parseColor(loaderColor));
            txtSender.setBackgroundColor(Color.parseColor(loaderColor));

            profile.setImageDrawable(new ColorDrawable(Color.parseColor(loaderColor)));
            senderImage.setImageDrawable(new ColorDrawable(Color.parseColor(loaderColor)));
            imgOverlay.setImageDrawable(new ColorDrawable(Color.parseColor(transColor)));
            btnFinish.setEnabled(false);

            // Runs of spaces replace any text, so the tinted text views show as blank bars rather
            // than stale content.
            txtMessage.setText("                           ");
            txtSender.setText("                  ");
            txtResponse.setText("                           ");
            txtRecipient.setText("                  ");
        }
        else{
            // Unblurring restores only the sender label and the backgrounds; the other texts and
            // images are already set by populate, which runs first.
            txtSender.setText(R.string.you_sent);
            txtMessage.setBackgroundColor(Color.parseColor(transColor));
            txtResponse.setBackgroundColor(Color.parseColor(transColor));
            txtRecipient.setBackgroundColor(Color.parseColor(transColor));
            txtSender.setBackgroundColor(Color.parseColor(transColor));

            profile.setColorFilter(Color.parseColor(transColor));
            senderImage.setColorFilter(Color.parseColor(transColor));
            imgOverlay.setColorFilter(Color.parseColor(transColor));
            // The button stays disabled while blurred, so its click handler never reads flash
            // before setup has assigned it.
            btnFinish.setEnabled(true);
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.responsepopup;
    }

    @Override
    public void initViews(View v) {
        btnFinish = (Button)v.findViewById(R.id.btnFinish);
        // Dismisses the popup and opens ComposeActivity with the flash's recipient phone under
        // "USER", so the sender can write to them again.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.getPopup().dismissPopup();
                Intent intent = new Intent(mActivity, ComposeActivity.class);
                intent.putExtra("USER", flash.toPhone);
                mActivity.startActivity(intent);
            }
        });
        profile = (CircleImageView) v.findViewById(R.id.cimg_contactimage);
        senderImage = (CircleImageView) v.findViewById(R.id.senderImage);
        txtMessage = (TextView) v.findViewById(R.id.title);
        txtRecipient = (TextView) v.findViewById(R.id.name);
        txtSender = (TextView) v.findViewById(R.id.senderName);
        txtResponse = (TextView) v.findViewById(R.id.desc);
        imgOverlay = (ImageView) v.findViewById(R.id.image_overlay);
        mImage = (ImageView) v.findViewById(R.id.location_map);
        mContent = (RelativeLayout) v.findViewById(R.id.content_container);
        // Links are made each time their text is set.
        txtMessage.setAutoLinkMask(Linkify.ALL);
        txtResponse.setAutoLinkMask(Linkify.ALL);
    }

    @Override
    public void initData(Intent intent) {
        setBlur(true);
        L.ri("Flash", "<Sender> Popup show. ");

        // "uid" names the pending entry; without it nothing can be loaded and the popup closes.
        final String pkey = intent.getStringExtra("uid");

        if(pkey != null) {
            if(intent.hasExtra("flash")) {
                flash = new Flash();
                flash.inflateFromBundle(intent.getBundleExtra("flash"));
                // The flash arrived in the intent, so its pending entry is deleted right away
                // without being read.
                App.gif().fReference.child("pending").child(pkey).removeValue();
                // A zero delay means no reply time was recorded; using the current time plus the
                // app's offsetAdd lets populate still compute a reply time.
                if(flash.delay == 0)
                    flash.delay = (long) (System.currentTimeMillis() + App.gif().offsetAdd);
                setup();
            }
            else {
                App.gif().fReference.child("pending").child(pkey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        // The pending entry is deleted before any check, so even an empty or
                        // malformed entry does not linger.
                        App.gif().fReference.child("pending").child(pkey).removeValue();

                        // pending check
                        if (ds == null || ds.getValue() == null) {
                            L.ri("Flash", "<Sender> Popup show. Pending missing <EOS> ");
                            onCustomPopupDismiss();
                            return;
                        }

                        // map check
                        if (!(ds.getValue() instanceof java.util.Map)) {
                            L.ri("Flash", "<Sender> Popup show. Pending not map <EOS> ");
                            onCustomPopupDismiss();
                            return;
                        }

                        // get map
                        Map<String, Long> pendingFlash = (Map<String, Long>) ds.getValue();

                        if (pendingFlash == null || pendingFlash.size() == 0) {
                            L.ri("Flash", "<Sender> Popup show. Pending map content empty <EOS> ");
                            onCustomPopupDismiss();
                            return;
                        }

                        // get key & time
                        String key = (String) pendingFlash.keySet().toArray()[0];
                        Long l = pendingFlash.get(key);

                        L.ri("Flash", "<Sender> Popup show. Pending item cleared. ");

                        App.gif().fReference.child("tells").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Maps the tells record onto Flash; the result is null when the
                                // record does not exist.
                                flash = dataSnapshot.getValue(Flash.class);
                                // A pending entry whose flash record is gone closes the popup.
                                if (flash == null) {
                                    onCustomPopupDismiss();
                                    return;
                                }
                                setup();
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                onCustomPopupDismiss();
                            }
                        });

                    }

                    @Override
                    public void onCancelled(DatabaseError dbe) {
                        // A cancelled read still clears the pending entry before closing.
                        App.gif().fReference.child("pending").child(pkey).removeValue();
                        onCustomPopupDismiss();
                    }
                });
            }
        } else {
            // No pending key means there is nothing to show, so the activity finishes at once.
            onCustomPopupDismiss();
            L.ri("Flash", "<Sender> Popup show. Bundle missing <EOS> ");
        }
    }

    /**
     * Runs once flash is set, either directly from the intent or from the tells callback, and
     * fills the views before lifting the placeholders.
     */
    public void setup() {
        L.ri("Flash", "<Sender> Popup show. SHOW!" + flash.key);

        populate(flash);

        setBlur(false);
    }

    /**
     * Sets images, the reply text by response type, the reply time and the state colors; the flash
     * argument shadows the field, but the click handlers below read the same object.
     */
    public void populate(Flash flash) {
        // The second element of the pair is the recipient's image URI; the sender's own avatar
        // comes from the current user.
        Pair<String,String> namePic = App.gif().getNamePic(flash.toPhone);

        Utils.lazyLoadImage(profile, R.drawable.user, mActivity, namePic.second);
        Utils.lazyLoadImage(senderImage, R.drawable.user, mActivity, App.gu().avatarUri);

        txtResponse.setText(HistoryAdapter.getResponseString(flash.response));

        // 6: location, 9: image, 5: text message, 0: unreachable
        if (flash.response == ContactItem.State.LOCATION && (flash.payload != null && !flash.payload.startsWith("null"))) {

            // The payload holds "lat,lng" or "lat,lng,name"; parts is final so the geo click
            // handler can reuse it.
            final String[] parts = flash.payload.split(",");
            // Builds a static map image URL centred on the coordinates at zoom 15 and 600x400
            // pixels.
            final String url = "http://maps.google.com/maps/api/staticmap?center="+parts[0]+","+parts[1]+"&zoom=15&size=600x400&sensor=false";
            mImage.setVisibility(View.VISIBLE);
            Utils.lazyLoadImage(mImage, R.color.colorAccent, mActivity, url);


            // Reverse geocode the coordinate
            Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {

                // Runs on a background thread because Geocoder lookups block; the returned string
                // reaches thenDoUiRelatedWork on the UI thread.
                @Override
                protected String doWork() {
                    if (flash.payload != null && !flash.payload.startsWith("null")) {
                        Geocoder geo = new Geocoder(mActivity, Locale.getDefault());
                        String location = "";

                        String[] parts = flash.payload.split(",");

                        double lat = Double.parseDouble(parts[0]);
                        double lng = Double.parseDouble(parts[1]);

                        // A third field skips the lookup: for "12.5,-3.25,Park" the result is
                        // "Park".
                        if(parts.length == 3)
                            location = parts[2];
                        else {
                            // Location unknown, perform a reverse lookup
                            try {
                                // Asks for one result only; an IOException leaves location empty,
                                // which then blanks the response text.
                                List<Address> geocode = geo.getFromLocation(lat, lng, 1);
                                if (geocode != null && geocode.size() > 0) {
                                    Address address = geocode.get(0);
                                    // The bound is inclusive, so with a max index of 1 the result
                                    // is "line0,line1"; a max index of -1 adds nothing.
                                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                        location = location + address.getAddressLine(i);
                                        if (i < address.getMaxAddressLineIndex())
                                            location = location + ",";
                                    }
                                }
                            } catch (IOException e) {
                            }
                        }

                        return location;
                    }
                    return "";
                }

                @Override
                protected void thenDoUiRelatedWork(String result) {
                    // Replaces the response label set earlier from the response type with the
                    // resolved place, or with an empty string.
                    txtResponse.setText(result);
                }
            });



            View.OnClickListener geoClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Create a URI from our geocoded location: the payload's first two fields are
                    // the coordinates, a third is the place's name
                    String geoUri = "geo:" + parts[0] + "," + parts[1] + "?z=15&q=" + parts[0] + "," + parts[1] + "(" + txtRecipient.getText().toString() + ")";
                    Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                    mActivity.startActivity(inte);
                }
            };

            mImage.setOnClickListener(geoClick);
            // Both the map image and the place text open the same external map view.
            txtResponse.setOnClickListener(geoClick);

        } else if (flash.response == ContactItem.State.PHOTO && (flash.payload != null)) {
            mImage.setVisibility(View.VISIBLE);
            // For a photo reply the payload is the image URL, shown here and passed to
            // FullScreenActivity under "url".
            Utils.lazyLoadImage(mImage, R.color.colorAccent, mActivity, flash.payload);
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, FullScreenActivity.class);
                    intent.putExtra("url", flash.payload);
                    mActivity.startActivity(intent);
                }
            });
        } else if(flash.response == ContactItem.State.MSG) {
            // A text reply shows the payload itself instead of the generic response label.
            txtResponse.setText(flash.payload);
        } else if(flash.response == 0){
            txtResponse.setText("Unreachable");
        }

        String replyTime = "";
        // Seconds between send and reply: a timestamp of 1000 ms and a delay of 46000 ms gives 45,
        // so " replied in 45 seconds".
        long delay =(flash.delay - flash.timestamp) / 1000;
        // Gaps under one second truncate to 0 and read as instant; negative gaps or gaps over 300
        // seconds leave the text empty.
        if (delay == 0)
            replyTime = replyTime + " replied instantly! ";
        else if (delay >= 0 && delay <= 60*5)
            replyTime = replyTime + " replied in " + delay + " seconds";

        txtRecipient.setText(replyTime);
        txtMessage.setText(flash.msg);
        // The recipient's avatar tint, the overlay background and the overlay icon all follow the
        // response state.
        profile.setColorFilter(ContactItem.State.getColorForState(flash.response));
        imgOverlay.setBackgroundColor(ContactItem.State.getColorForState(flash.response));
        imgOverlay.setImageResource(ContactItem.State.getDrawableForState(flash.response));
    }

    private String getArrow(boolean incoming){
        return incoming ? mActivity.getString(R.string.incoming_arrow) : mActivity.getString(R.string.outgoing_arrow);
    }

    @Override
    public void onCustomPopupDismiss() {
        // Every failed load in initData ends here, closing the whole hosting activity rather than
        // only the popup.
        mActivity.finish();
    }
}
