/*
 * Drives the flash exchange between two phones through a Firebase realtime database, Firebase
 * storage and push messages sent by PushAsyncTask. A sender goes through sendTell, which may
 * upload an image, then dispatchTell, which stores the tell, moves the sender's roster entry and
 * sends the push; cancelTell can later mark an unanswered tell as missed. On the receiving phone,
 * sendNotification separates requests from replies. A request is checked by validate and shown by
 * showFlash as a sticky notification whose Yes and No actions call respond, or it is answered BUSY
 * with a missed notification. A reply is shown by showReply and broadcast inside the app, and the
 * static bitmap helpers fetch, downscale and round the images these notifications show.
 */
package com.pelvabex.herd.controller;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.C;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.push.PushAsyncTask;
import com.pelvabex.herd.view.activity.ComposeActivity;
import com.pelvabex.herd.view.activity.HomeActivity;
import com.pelvabex.herd.view.activity.IncomingFlash;
import com.pelvabex.herd.view.customview.ContactItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.sdsmdg.tastytoast.TastyToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the sending and receiving of flashes.
 */

public class PushAPI {
    /**
     * Target longest side, in pixels, for contact thumbnails; getThumbnail derives its
     * power-of-two sample size from it. It is a mutable static, so a change affects every later
     * call.
     */
    public static int THUMBNAIL_SIZE = 256;
    /**
     * Group key set only on missed-flash notifications; reply and incoming-flash notifications are
     * not grouped.
     */
    public static final String UNSTICK_GROUP="Flashes";
    /**
     * Notification id shared by missed and reply notifications, so each new one replaces whichever
     * of them is currently shown.
     */
    public static final int NORMAL_NOTI=12;
    /**
     * Separate id for the ongoing incoming-flash notification; the receiver in showFlash cancels
     * it by this id after Yes or No.
     */
    public static final int STICKY_NOTI=14;
    /**
     * Non-static inner receiver that compares the incoming action with the accept and reject label
     * strings; neither branch does anything yet.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(action.equals(context.getString(R.string.accept))){
                //Accept action
            } else if(action.equals(context.getString(R.string.reject))){
            //Reject action
            }
        }
    }

    /**
     * Creates a flash, uploads its image if there is one, then dispatches it.
     * The callback gets the result, or null on failure.
     */
    public void sendTell(final User fromUser, User toUser, String msg, Uri uri, final BackendAPI.Callback<String> callback,int buttons) {
        // The application context, rather than an activity's, is taken so it stays usable in the
        // upload and save callbacks that run after this method returns.
        final Context context= App.gi().getApplicationContext();

        final Flash flash = new Flash();
        flash.fromPhone = fromUser.phone;
        flash.toPhone = toUser.phone;
        flash.buttons=buttons;
        flash.msg = msg;
        flash.pushToken=toUser.pushToken;
        flash.myToken=fromUser.pushToken;
        // Send time is the local clock corrected by offsetAdd; for example, a clock of 5000 plus
        // an offset of 200 gives 5200.
        flash.timestamp=System.currentTimeMillis()+(long) App.gif().offsetAdd;
        // Key joins timestamp and both phones with bars, e.g. 5200|111|222. The same key later
        // names the tell node, the pending entry and the tellIndex entry, so two sends between the
        // same pair in the same millisecond would share one key.
        flash.key=flash.timestamp+"|"+fromUser.phone+"|"+toUser.phone;
        L.ri("Flash","<Sender>Flash created. "+flash.key);
        // With an image, dispatch waits for the upload so that flash.image already holds the
        // download URL when the tell is saved; without one, dispatch happens at once.
        if (uri != null) {
            FirebaseStorage fStorage = App.gif().fStorage;
            StorageReference fileStorage = fStorage.getReference("images");
            // The storage path is images/ followed by the two phone numbers concatenated, so every
            // image sent from one phone to the same recipient is written to the same storage
            // object.
            fileStorage.child(flash.fromPhone + flash.toPhone).putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Get a URL to the uploaded content
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    flash.image = downloadUrl.toString();
                    dispatchTell(flash,context,callback);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    TastyToast.makeText(context, "Oops. " + exception.getMessage(), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    // On upload failure the tell is never written and the roster is not touched;
                    // the caller only receives null.
                    callback.done(null);
                    return;
                }
            });
        } else {
            // Uri is null
            dispatchTell(flash, context, callback);
        }
    }
    /**
     * Stores the flash under its key in tells, then sends the push, moving the sender's roster
     * entry for the recipient from CONNECTING to FLASHING or FAILED. The callback receives the
     * push task's string result, or null when the database save fails, and may itself be null.
     */
    public void dispatchTell(final Flash flash, final Context context, final BackendAPI.Callback<String> callback) {
        // Mark the recipient as connecting in our roster
        App.gif().fReference.child("roster").child(flash.fromPhone).child("connections").child(flash.toPhone).setValue(ContactItem.State.CONNECTING);
        L.ri("Flash","<Sender>Roster updated to CONNECTING "+flash.key);

        // The push is attempted only after the tell is stored, because the receiving phone's
        // validate reads this node and rejects any tell it cannot find.
        App.gif().fReference.child("tells")
                .child(flash.key)
                .setValue(flash)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            L.ri("Flash","<Sender>DB save success <EOS> "+flash.key);
                             // PushAsyncTask gets the flash and an inner callback; a non-null
                             // string back means the push went out, null means it failed.
                             new PushAsyncTask().execute(new Pair<Flash, BackendAPI.Callback<String>>(flash, new BackendAPI.Callback<String>() {
                                @Override
                                public void done(String object) {
                                    if (object != null) {
                                        L.ri("Flash", "<Sender>FCM Sent. "+flash.key);
                                        TastyToast.makeText(context, "Flash sent!", TastyToast.LENGTH_SHORT, TastyToast.INFO);

                                        // All four writes go in one updateChildren call, so they
                                        // are applied together. The tell's timestamp is replaced
                                        // by server time, overriding the client estimate set in
                                        // sendTell.
                                        HashMap<String, Object> update = new HashMap<>();

                                        // Update the tell's own "timestamp" field
                                        update.put(C.slashed("tells")+flash.key+C.slashed("timestamp"),ServerValue.TIMESTAMP);

                                        // Roster state becomes FLASHING
                                        update.put(C.slashed("roster")+flash.fromPhone+C.slashed("connections")+flash.toPhone+"/",ContactItem.State.FLASHING);

                                        // Pending entries sit under the two phones concatenated,
                                        // one child per tell key, each holding server time.
                                        update.put(C.slashed("pending")+flash.fromPhone+flash.toPhone+C.slashed(flash.key),ServerValue.TIMESTAMP);
                                        // Sender-side index entry keyed by the sender's phone and
                                        // tell key, holding the recipient's phone; the recipient
                                        // writes its own entry under its phone in
                                        // sendNotification.
                                        update.put(C.slashed("tellIndex")+ flash.fromPhone+C.slashed(flash.key),flash.toPhone);
                                        App.gif().fReference.updateChildren(update);

                                        L.ri("Flash","<Sender>Roster:FLASHING, [Pending,Tells, Index] updated.. "+flash.key);
                                      
                                    } else {
                                        L.ri("Flash","<Sender>FCM failed. Roster FAILED <EOS> "+flash.key);
                                        TastyToast.makeText(context, "Flash send failed!", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                                        //Mark it as an error..such that it is ignored
                                        App.gif().fReference.child("roster").child(flash.fromPhone).child("connections").child(flash.toPhone).setValue(ContactItem.State.FAILED);
                                    }
                                    // The caller's callback runs in both push outcomes, after the
                                    // roster write for that outcome has been issued.
                                    if (callback != null) {
                                        callback.done(object);
                                    }
                                }
                            }));
                        } else {
                            //Mark it as error..such that it is ignored
                            L.ri("Flash","<Sender>DB save failed <EOS> "+flash.key);
                            // A failed save leaves no stored tell, so no push is sent and the
                            // roster goes straight to FAILED.
                            App.gif().fReference.child("roster").child(flash.fromPhone).child("connections").child(flash.toPhone).setValue(ContactItem.State.FAILED);
                            if (callback != null) {
                                callback.done(null);
                            }
                        }
                    }
                });
    }

    /**
     * Marks an unanswered tell as missed by writing response 11. It reads the stored tell once
     * and, only when its response is 2 or less, writes the response, a server-time delay, an
     * unseen entry for the recipient and roster state 11 in one update. Answered tells, absent
     * tells and cancelled reads are left as they are.
     */
    public void cancelTell(final String key){
        L.ri("Flash","<Sender>Cancel request for  "+key);

        App.gif().fReference.child("tells").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Flash flash = dataSnapshot.getValue(Flash.class);

                    // A stored response above 2 is kept, so a cancel arriving after the recipient
                    // answered does not overwrite the answer.
                    if(flash!=null && flash.response<=2) {
                        // If already responded, nothing
                        flash.response = 11;

                        HashMap<String, Object> update = new HashMap<>();
                        // Missed by sender
                        update.put(C.slashed("tells") + flash.key + C.slashed("response"), flash.response);
                        // Response time set to now
                        update.put(C.slashed("tells") + flash.key + C.slashed("delay"), ServerValue.TIMESTAMP);

                        //Mark the state as missed for recepientCallState
                        update.put(C.slashed("unseen") + flash.toPhone + C.slashed(flash.key), ServerValue.TIMESTAMP);

                        //Mark the state as missed for senderCallState and free for next call
                        update.put(C.slashed("roster") + flash.fromPhone + C.slashed("connections") + flash.toPhone + "/", 11);
                        // Because the roster value becomes 11 in the same update as the response,
                        // the sender's view and the tell cannot disagree after this write lands.
                        App.gif().fReference.updateChildren(update);
                        L.ri("Flash","<Sender>Cancelled Flash, Tells.Response, Tells.delay, Roser MISSED <EOS> "+flash.key);

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Publishes the responder's answer; the caller must set flash.response first. Response,
     * server-time delay, optional payload and the sender's roster state are written in one update,
     * then the mutated flash is pushed back. After the swap pushToken holds the original sender's
     * token, so the reply push reaches the sender, and the passed flash is changed for the caller
     * too.
     */
    public static void respond(Flash flash) {
        // Swap tokens
        String responderToken=flash.pushToken;
        flash.pushToken=flash.myToken;
        flash.myToken=responderToken;


        HashMap<String, Object> update = new HashMap<>();
        // Response
        update.put(C.slashed("tells")+flash.key+C.slashed("response"),flash.response);
        // Responded time
        update.put(C.slashed("tells")+flash.key+C.slashed("delay"), ServerValue.TIMESTAMP);
        // Payload is written only when present, so any payload already stored for this tell stays
        // untouched otherwise.
        if(flash.payload!=null){
            update.put(C.slashed("tells")+flash.key+C.slashed("payload"),flash.payload);
        }
        //Mark the state as the response for senderCallState
        update.put(C.slashed("roster") + flash.fromPhone + C.slashed("connections") + flash.toPhone + "/", flash.response); // The EOS is in the roster, no eos in lists or index.
        // The roster path uses fromPhone then toPhone unchanged, so the answer lands in the
        // original sender's roster entry for this responder.
        App.gif().fReference.updateChildren(update);
        // The local delay is computed after the update is issued and travels only in the push; the
        // database copy gets server time instead.
        flash.delay=System.currentTimeMillis()+(long) App.gif().offsetAdd;
        L.ri("Flash","<Responder> Tells.Response, Tells.delay, Tells.payload, roster set to Response "+flash.key);
        L.ri("Flash","<Responder> Started FCM response "+flash.key);
        // No callback is passed, so the responder never learns whether the reply push succeeded.
        new PushAsyncTask().execute(new Pair<Flash, BackendAPI.Callback<String>>(flash, null));
    }

    /**
     * Handles an incoming flash notification, either a request or a reply.
     *
     * @param flash
     */
    public void sendNotification(final Flash flash) {
        final Context context= App.gi().getApplicationContext();
        // Notification from a remote recepient
        // 1. Valid the event..download from firebase and check
        // 2. If not busy, proceed with the knock on foreground UI
        // 3. If busy...show missed notification
        // 4. Dont do anything else if the validate does not respond

        L.d("Notification", "From " + flash.fromPhone  + " response " +flash.response);
        // Responses below 2 mark an incoming request; any other value is a reply to a flash this
        // phone sent.
        if (flash.response < 2) {
            //Request
            L.ri("Flash","<Responder> Received notification request "+flash.key);
            // Preferences load first because their busy flag decides between showing the flash and
            // answering BUSY. If they come back null nothing else happens, not even the tellIndex
            // write.
            App.gif().loadPreferences(new BackendAPI.Callback<Preferences>() {
                @Override
                public void done(Preferences object) {
                    if(object == null ){
                        //Preferences not loaded
                        L.ri("Flash","<Responder> Preferences came back null! <EOS> "+flash.key);
                    }
                    else{
                        // Recipient-side index entry keyed by this phone and the tell key, holding
                        // the sender's phone.
                        App.gif().fReference.child("tellIndex").child(flash.toPhone).child(flash.key).setValue(flash.fromPhone); //For cancellations and for EOS business
                        L.ri("Flash","<Responder> TellIndex updated "+flash.key);


                        // The flash is shown only when the phone has no call in progress and the
                        // user is not marked busy; if either check fails, the tell is answered
                        // BUSY.
                        if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE && !object.busy) {
                            //Not busy, val the tell
                            L.ri("Flash","<Responder> Not busy "+flash.key);
                            // Validation rereads the stored tell, and showFlash receives that
                            // stored copy rather than the pushed one, so database values take
                            // priority.
                            validate(flash, new BackendAPI.Callback<Flash>() {
                                @Override
                                public void done(Flash object) {
                                    if (object != null) {
                                        L.ri("Flash", "<Responder> Validated " + flash);
                                        showFlash(object);
                                    } else {
                                        L.ri("Flash","<Responder> Validation fail "+flash);
                                    }
                                }
                            });

                        } else {
                            //An user is BUSY..just flash missed stuff
                            L.ri("Flash","<Responder> Busy! Show missed notification. "+flash.key);

                            // BUSY must be set before respond, which writes flash.response to the
                            // tell and roster and pushes it to the sender.
                            flash.response=ContactItem.State.BUSY; //Busy
                            respond(flash);
                            // The missed notification is posted locally as well as the BUSY reply,
                            // so the user still sees who tried to reach them.
                            showMissedNotification(flash);
                        }
                    }
                }
            });
        } else {
            //I flashed, someone is replying to me
            L.ri("Flash","<Sender> Handle reply notification "+flash.key);
            // A reply notification is posted only when no foreground process of this app is
            // running; the broadcast below is sent in both cases so that open screens can update.
            if(!isForeground(context)){
                L.ri("Flash","<Sender> App in background. Show Reply notification "+flash.key);
                showReply(flash);
            }
            // The implicit ACTION_FLASHIN broadcast carries the flash as a bundle under the flash
            // extra.
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("flash",flash.toBundle());
            broadcastIntent.setAction("com.pelvabex.herd.ACTION_FLASHIN");
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Posts an auto-cancelling notification saying the sender's flash was missed, which opens
     * ComposeActivity with the flash and the sender's phone. It replaces whatever is shown under
     * NORMAL_NOTI, and because images download inside getBitmapFromURL, it returns only after each
     * fetch ends or fails.
     */
    public void showMissedNotification(Flash flash){
        Context context=App.gi().getApplicationContext();

        Intent i = new Intent(context, ComposeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("flash", flash.toBundle());
        i.putExtra("USER", flash.fromPhone);
        // Request code 0 with FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

        // BIG image is the main big pic
        Bitmap pixMe = null;
        Bitmap bigPic = null;
        if (flash.image != null) {
            bigPic = getBitmapFromURL(flash.image, false);
        }

        // LITTLE image is the contact
        Pair<String,String> namePic = App.gif().getNamePic(flash.fromPhone);
        // As used here, getNamePic returns the display name first and, second, a photo URI string
        // or null; with no photo the notification has no large icon.
        if (namePic.second != null) pixMe = getThumbnail(context.getContentResolver(), Uri.parse(namePic.second));

        //Create the content title and text
        String contentTitle = context.getString(R.string.you_missed_flash)+namePic.first;
        String contentText = flash.msg;




        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_flash)
                        .setColor(context.getResources().getColor(R.color.colorAccent))
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setGroup(UNSTICK_GROUP)
                        .setContentIntent(pendingIntent);


        // Large icon and big-picture style are each added only when their bitmap loaded; with a
        // picture, the expanded summary repeats the message.
        if(pixMe!=null)
            notificationBuilder.setLargeIcon(pixMe);
        if(bigPic!=null){
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setSummaryText(contentText);
            notiStyle.bigPicture(bigPic);
            notificationBuilder.setStyle(notiStyle);
            if(pixMe!=null)
                notiStyle.bigLargeIcon(pixMe);
        }


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NORMAL_NOTI/* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts the notification for a reply to a flash this phone sent. The text, small icon and
     * colour follow flash.response, and the big picture comes from the reply payload or the
     * original image.
     */
    private void showReply(Flash flash) {

        Context context=App.gi().getApplicationContext();
        String contentText = "";

        Intent i = new Intent(context, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("flash", flash.toBundle());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

        // BIG image is the main big pic
        Bitmap pixMe = null;
        Bitmap bigPic = null;
        // Picture order: a location payload becomes a static map centred on its first two comma
        // fields, e.g. 1.5,2.5,Park gives center=1.5,2.5; otherwise a photo payload is fetched as
        // a URL; otherwise the flash's own image, if any.
        if (flash.response == ContactItem.State.LOCATION && flash.payload != null) {
            String[] latLng = flash.payload.split(",");
            bigPic = getBitmapFromURL("http://maps.google.com/maps/api/staticmap?center=" + latLng[0] + "," + latLng[1] + "&zoom=15&size=600x400&sensor=false", false);
        } else if (flash.response == ContactItem.State.PHOTO && flash.payload != null) {
            // Photo from the URL
            bigPic = getBitmapFromURL(flash.payload, false);

        } else if (flash.image != null) {
            bigPic = getBitmapFromURL(flash.image, false);
        }

        // LITTLE image is the contact
        Pair<String,String> namePic = App.gif().getNamePic(flash.toPhone);

        // The thumbnail is looked up by toPhone, because on the sender's phone the party replying
        // is the one the flash was sent to.
        if (namePic.second != null) pixMe = getThumbnail(context.getContentResolver(), Uri.parse(namePic.second));

        //icon for little
        int smallIconRes=R.drawable.ic_stat_flash;

        // Each listed state sets text and icon; any other response keeps the empty text and the
        // default flash icon, but still gets the prefix and a colour from getColorForState.
        switch (flash.response) {
            /**
             *     Yes = 3;
             *     No = 4;
             *     Sent a message = 5; //payload has the mesage
             *     Sent location = 6; //payload has the wkt
             *     Is calling = 7; //Empty
             *     Missed flash = 8; - Empty for now
                      For other peoples;
                      Received a picture = 9; //payload with link to download
                      Is busy = 10; //Empty
                      Missed = 11; //Empty
             */

            case ContactItem.State.ACCEPT:
                contentText += context.getString(R.string.yes);//accepted
                smallIconRes=R.drawable.ic_accept;
                break;
            case ContactItem.State.REJECT:
                contentText += context.getString(R.string.no);
                smallIconRes=R.drawable.ic_stat_reject;
                break;
            case ContactItem.State.MSG:
                // An absent or empty message payload falls back to the stock empty-message text
                // instead of showing a blank line.
                if(flash.payload==null || flash.payload.length()==0)
                contentText = context.getString(R.string.sent_empty_msg);
                else
                contentText = flash.payload;
                smallIconRes=R.drawable.ic_message;
                break;
            case ContactItem.State.LOCATION:
                // A payload with a third comma field shows it as place text, e.g. 1.5,2.5,Park
                // gives " is at Park"; with only two fields the generic shared-location string is
                // used.
                if(flash.payload!=null && flash.payload.split(",").length>2)
                contentText = " is at " + flash.payload.split(",")[2];
                else
                contentText = context.getString(R.string.shared_location);
                smallIconRes=R.drawable.ic_state_location;
                break;
            case ContactItem.State.CALL:
                contentText = context.getString(R.string.is_calling);
                smallIconRes=R.drawable.ic_state_call;
                break;
            case ContactItem.State.MISSED:
                contentText = context.getString(R.string.MISSED_FLASH);
                smallIconRes=R.drawable.ic_state_missed;
                break;
            case ContactItem.State.PHOTO:
                contentText = context.getString(R.string.snapped_pic);
                smallIconRes=R.drawable.ic_state_camera;
                break;
            case ContactItem.State.BUSY:
                contentText = context.getString(R.string.is_busy);
                smallIconRes=R.drawable.ic_state_busy;
                break;

        }

        // Create the final content
        contentText = context.getResources().getString(R.string.flashmoji)+ contentText;


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title carries the prefixed response text and the body repeats the original message
        // that was sent.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconRes)
                        .setColor(ContactItem.State.getColorForState(flash.response))
                        .setContentTitle(contentText)
                        .setContentText(flash.msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        if(pixMe!=null)
            notificationBuilder.setLargeIcon(pixMe);
        if(bigPic!=null){
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setSummaryText(flash.msg);
            notiStyle.bigPicture(bigPic);
            notificationBuilder.setStyle(notiStyle);
            if(pixMe!=null)
                notiStyle.bigLargeIcon(pixMe);
        }


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NORMAL_NOTI/* ID of notification */, notificationBuilder.build());
    }


    /**
     * Validate the tell against the stored one: it must not have been
     * responded to yet. A tell with no stored timestamp is rejected.
     *
     * @param flash
     * @param callback
     */
    public void validate(final Flash flash, final BackendAPI.Callback<Flash> callback) {
        // Only the stored copy is trusted here, since the pushed flash may be stale by the time it
        // arrives.
        L.ri("Flash","<Responder> Validation "+flash.key);

        App.gif().fReference.child("tells").child(flash.key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Flash stored = dataSnapshot.getValue(Flash.class);
                if (stored!=null && stored.timestamp != 0) {

                    L.d("Flashing", "Mytime : " + (System.currentTimeMillis() + App.gif().offsetAdd) + " Knock time " + stored.timestamp);
                    L.ri("Flash","<Responder> Validation Local time "+System.currentTimeMillis()+", offset "+App.gif().offsetAdd+", flash time "+stored.timestamp+", delay "+ (System.currentTimeMillis() + App.gif().offsetAdd - stored.timestamp)+stored.key);
                    // Delivery delay is this phone's corrected clock minus the stored send time,
                    // e.g. 10000 + 200 − 9700 = 500 ms; it is sent to analytics for every stored
                    // tell, whether validation then passes or fails.
                    App.gif().pushAnalytics("Flash Delivery" ,System.currentTimeMillis() + App.gif().offsetAdd - stored.timestamp,"Flashing");

                    // Same below-2 test as sendNotification: only an unanswered tell passes, so a
                    // tell cancelled or answered before delivery is dropped.
                    if (stored.response < 2) {
                        L.ri("Flash","<Responder> (i)Validate success "+stored.key);
                        callback.done(stored);
                    } else {
                        L.ri("Flash","<Responder> (i)Validate fail "+stored.key);
                        callback.done(null);
                    }
                }else{
                    L.ri("Flash","<Responder> (i)Validate fail, no stored tell "+flash.key);
                    callback.done(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                L.ri("Flash","<Responder> Validation cancelled <EOS> "+flash.key);
                // A cancelled read counts as a failure, so no flash is shown.
                callback.done(null);
            }
        });
    }



    /**
     * Shows a flash in the form of a sticky notification with accept and reject actions
     */
    private void showFlash(final Flash flash) {
        final Context context= App.gi().getApplicationContext();

        //Register the receivers
        IntentFilter filterNo = new IntentFilter("com.pelvabex.herd.ACTION_NO");
        IntentFilter filterYes = new IntentFilter("com.pelvabex.herd.ACTION_YES");
        IntentFilter killFilter=new IntentFilter("com.pelvabex.herd.ACTION_KILL");


        // One receiver serves Yes, No and Kill for this flash and unregisters itself on any of
        // them. Yes and No first set ACCEPT or REJECT, call respond and remove the sticky
        // notification; Kill only unregisters.
        BroadcastReceiver receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(("com.pelvabex.herd.ACTION_NO").equals(intent.getAction())){
                    //NO Clicked
                    flash.response=ContactItem.State.REJECT;
                    respond(flash);
                    NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    noti.cancel(STICKY_NOTI);
                    context.unregisterReceiver(this);
                }
                else if(("com.pelvabex.herd.ACTION_YES").equals(intent.getAction())){
                    //YES Clicked
                    flash.response=ContactItem.State.ACCEPT;
                    respond(flash);
                    NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    noti.cancel(STICKY_NOTI);
                    context.unregisterReceiver(this);
                }
                else if(("com.pelvabex.herd.ACTION_KILL").equals(intent.getAction())){
                    context.unregisterReceiver(this);
                }
            }};

        // This notification replaces any earlier flash's: ACTION_KILL first unregisters that
        // flash's receiver, so the actions answer only this flash.
        Intent killThemAll = new Intent();
        killThemAll.setAction("com.pelvabex.herd.ACTION_KILL");
        context.sendBroadcast(killThemAll);
        context.registerReceiver(receiver, filterNo);
        context.registerReceiver(receiver, filterYes);
        context.registerReceiver(receiver, killFilter);



        L.ri("Flash","<Responder> Show flash "+flash.key);


        Intent i = new Intent(context, IncomingFlash.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("flash", flash.toBundle());
        i.putExtra("ACTION", 2);
        // Before Lollipop there is no heads-up full screen intent, so open the activity directly
        if (android.os.Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) context.startActivity(i);
        // Request code 0 with FLAG_UPDATE_CURRENT makes the full-screen, More and content taps
        // carry this flash's extras, replacing those of an earlier flash.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent yesReceive = new Intent();
        yesReceive.setAction("com.pelvabex.herd.ACTION_YES");
        // The action broadcasts carry only an action and no flash data; the flash is held by the
        // registered receiver, so Yes and No answer whichever flash registered last.
        PendingIntent pendingIntentAccept = PendingIntent.getBroadcast(context, 12346, yesReceive, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent noReceive = new Intent();
        noReceive.setAction("com.pelvabex.herd.ACTION_NO");
        PendingIntent pendingIntentReject = PendingIntent.getBroadcast(context, 23132, noReceive, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap pixMe = null;
        Bitmap bigPic = null;
        if (flash.image != null) {
            bigPic = getBitmapFromURL(flash.image, false);
        }

        // Get the contact name and photo using this wonderful ID :)
        Pair<String,String> namePic = App.gif().getNamePic(flash.fromPhone);
        if (namePic.second != null) pixMe = getThumbnail(context.getContentResolver(), Uri.parse(namePic.second));

        // Ringtone sound on the ring stream, a vibration pattern and a full-screen intent make
        // this notification behave like an incoming call.
        Uri defaultSoundUri =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationCompat.Builder notificationBuilder= new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_flash)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(context.getString(R.string.flash_from) + namePic.first)
                .setContentText(flash.msg)
                .setAutoCancel(false)
                .setSound(defaultSoundUri,AudioManager.STREAM_RING)
                .setVibrate(new long[] {0, 500, 250, 500})
                      .setLights(Color.RED, 1, 1)
                .setFullScreenIntent(pendingIntent, true)
                .addAction(R.drawable.ic_stat_accept, context.getString(R.string.accept),pendingIntentAccept)
                .addAction(R.drawable.ic_stat_reject, context.getString(R.string.reject), pendingIntentReject)
                .addAction(R.drawable.ic_stat_flash, context.getString(R.string.more), pendingIntent)
                .setContentIntent(pendingIntent);

        if(pixMe!=null)
            notificationBuilder.setLargeIcon(pixMe);
        if(bigPic!=null){
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setSummaryText(flash.msg);
            notiStyle.bigPicture(bigPic);
            notificationBuilder.setStyle(notiStyle);
            if(pixMe!=null)
                notiStyle.bigLargeIcon(pixMe);
        }



        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ongoing status together with auto-cancel off keeps the notification until the receiver
        // cancels STICKY_NOTI after Yes or No.
        notificationBuilder.setOngoing(true);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(STICKY_NOTI/* ID of notification */, notification);
    }

    /**
     * Decodes a contact photo twice: first only its bounds, then at a power-of-two sample size,
     * and returns it cropped to a circle. It returns null when the bounds cannot be read or an
     * IOException occurs.
     */
    public static Bitmap getThumbnail(ContentResolver cr, Uri uri) {
        InputStream input = null;
        try {
            input = cr.openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled, and the stream is then spent, so it is reopened below.
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            // Bounds of -1 mean the data could not be decoded as an image.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;

            int originalSize = (onlyBoundsOptions.outHeight
                    > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                    : onlyBoundsOptions.outWidth;

            // The ratio uses the longer side; both operands are ints, so 1024 / 256 gives 4 and
            // 600 / 256 gives 2, while any side of 256 or less gives 1.0.
            double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize
                     / THUMBNAIL_SIZE) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();


            // For a 1024 by 768 photo, a sample size of 4 decodes roughly 256 by 192 pixels.
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;//optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
            //Round it
            return getCircleBitmap(bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Rounds the ratio down to a power of two, e.g. 5.0 gives 4 and 1.0 gives 1; a ratio below 1
     * floors to 0, for which 1 is returned.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        {
            int k = Integer.highestOneBit((int) Math.floor(ratio));
            if (k == 0) return 1;
            else return k;
        }
    }



    /**
     * Downloads a URL and decodes it into a bitmap, optionally cropped to a circle. It returns
     * null when an IOException occurs, and the download runs on the calling thread.
     */
    static public Bitmap getBitmapFromURL(String strURL, boolean round) {
        Bitmap myBitmap=null;
        try {
            // A permit-all policy is set on the calling thread so that this network read is not
            // stopped by StrictMode.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            if(round)
                myBitmap = getCircleBitmap(myBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Draws a white oval filling the bitmap's bounds, then paints the source with SRC_IN so only
     * pixels inside the oval stay and the corners become transparent.
     */
    private static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The input bitmap is recycled, so callers must use only the returned copy afterwards.
        bitmap.recycle();

        return output;
    }

    /**
     * Reports whether any running process named after this app's package has foreground
     * importance; a null process list counts as not foreground.
     */
    private static boolean isForeground(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
                return true;
        }
        return false;
    }
}
