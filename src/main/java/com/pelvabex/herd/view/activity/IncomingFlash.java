/*
 * Shows a received Flash full screen over the lock screen, rings or vibrates according to the
 * ringer mode, and lets the user pick a response on a GlowPadView ring of targets before a
 * countdown marks it missed. onCreate inflates the Flash from the "flash" bundle extra, then runs
 * initViews, initController and initTimer in that order and, if the flash was not already missed,
 * SetRinger. Most response paths set flash.response and sometimes flash.payload, then call
 * onFinish and pushApi.respond. onFinish tears the screen down only once because of finishFlag.
 * With the "demo" extra no response is sent and the chosen response is shown in a toast. In normal
 * ringer mode, reshowNotification posts an ongoing notification whose Accept and Reject actions
 * are matched to this flash by a random token.
 */
package com.pelvabex.herd.view.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.controller.Utils;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.view.customview.BouncingImageView;
import com.pelvabex.herd.view.customview.ContactItem;
import com.pelvabex.herd.view.customview.GlowPadView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.sdsmdg.tastytoast.TastyToast;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Implements the GoogleApiClient callbacks so that onConnected can read the last known location
 * once the client built in buildGoogleApiClient connects in onStart.
 */
public class IncomingFlash extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Total duration for Incoming flash to wait, before counts as [Missed]
     */
    public static final int INCOMING_DURATION = 75000;// 75 sec

    /**
     * Set by the first onFinish call so its teardown runs once, although onMissed, every response
     * path and onDestroy all call it; onCreate also reads it to skip the ringer.
     */
    boolean finishFlag = false;
    /**
     * Counts down to onMissed; cancelled and set to null in onFinish, and replaced if initTimer
     * runs again.
     */
    CountDownTimer timer = null;
    /**
     * Used by blurAnimatorListener to restore text alpha shortly after the overlay appears.
     */
    protected Handler mHandler = new Handler();
    private BroadcastReceiver mReceiver;
    private MediaPlayer mediaPlayer = null;
    private Vibrator mVibrate = null;
    private TextView mHintText, mMessageTextView,mTouchRespond, mTopText;
    /**
     * Prefix set at 18dp in onCreate; setHintText appends the 28dp response label to it.
     */
    private SpannableString mRespondWithPrefix;
    /**
     * Started by onFinish after the screen finishes, except in demo mode; a CALL response replaces
     * it with a dial intent.
     */
    Intent deadIntent;
    private Flash flash;
    private BouncingImageView mContactImageView;
    GlowPadView mGlowPadView;
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    ImageView imgBg;
    ProgressDialog dialog;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last known location read in onConnected; null until then or when none is available, in which
     * case a LOCATION response carries no coordinates.
     */
    private Location mLocation = null;
    boolean isDemo = false;//If TRUE, only the UI is shown as a preview and no response is sent
    /**
     * Glow pad index of the LOCATION target, or -1 when the sender did not offer it; onConnected
     * uses it to swap in the disabled icon.
     */
    private int mLocPosition= -1;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    ScreenOffReceiver mPowerCheck = null;
    PushAPI pushApi=new PushAPI();

    /**
     * Without a "flash" bundle extra, none of the setup below runs and the screen shows only the
     * inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("IncomingFlash", "OnCreate");
        // These flags let the screen wake the device, appear over the keyguard and stay on while
        // the flash rings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming);
        mRespondWithPrefix = new SpannableString(getString(R.string.respond_with));
        // The true flag makes the size 18 density-independent pixels rather than raw pixels.
        mRespondWithPrefix.setSpan(new AbsoluteSizeSpan(18,true), 0, mRespondWithPrefix.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        Bundle flashBundle = getIntent().getBundleExtra("flash");
        if (flashBundle != null){
            this.flash = new Flash();
            this.flash.inflateFromBundle(getIntent().getBundleExtra("flash"));
            // Demo mode is chosen only by the presence of the extra; its value is not read.
            if (getIntent().hasExtra("demo")){
                isDemo = true;
                Toast.makeText(this,"This is a preview of how incoming flash will look.",Toast.LENGTH_SHORT).show();
            }
            mPowerCheck = new ScreenOffReceiver();
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Screen off only silences the ringer through ScreenOffReceiver; the flash itself
            // stays open.
            registerReceiver(mPowerCheck, screenStateFilter);
            deadIntent = new Intent(this,KillerActivity.class);
            // initViews must run before initController, which uses mGlowPadView, and flash must
            // already be set for both of them.
            buildGoogleApiClient();
            initViews();
            initController();
            initTimer();
            // A flash whose window has already passed is missed in initTimer, and the screen is
            // finished before it would ring.
            if (!finishFlag) SetRinger();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The screen-off receiver is unregistered here, and onFinish runs its teardown only if no
     * earlier path has already finished the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
        App.gi().isFlashing = false;
        unregisterReceiver(mPowerCheck);
        onFinish();
    }

    /**
     * The client connects whenever the screen becomes visible and disconnects in onStop, and
     * isFlashing follows that same visible span.
     */
    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        App.gi().isFlashing = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        App.gi().isFlashing = false;
        super.onStop();
    }

    /**
     * Location services supply the coordinates and Places detection supplies the nearby place name
     * used by a LOCATION response.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
    }



    /**
     * Fills the views from flash. The background image is darkened with black_54 so the text stays
     * readable, and the sender's name and picture come from getNamePic on the sender's phone, with
     * the user drawable as the placeholder.
     */
    private void initViews() {
        mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
        TextView mContactNameView = (TextView) findViewById(R.id.incoming_user_name);
        mMessageTextView = (TextView) findViewById(R.id.incoming_flash_message);
        mTouchRespond = (TextView) findViewById(R.id.touch_to_respond);
        mContactImageView = (BouncingImageView) findViewById(R.id.incoming_user_image);
        mTopText = (TextView) findViewById(R.id.top_incoming_text);
        mHintText = (TextView)findViewById(R.id.hint_text);

        if (!isDemo) {
            mTopText.setText(R.string.incoming_flash);
        }else{
            mTopText.setText("Flash preview");
        }
        mTouchRespond.setText(R.string.swipe_respond);
        mMessageTextView.setText(flash.msg);
        Linkify.addLinks(mMessageTextView, Linkify.ALL);
        if (flash.image != null) {
            imgBg = (ImageView) findViewById(R.id.incoming_background_image);
            Utils.lazyLoadImage(imgBg,R.color.colorPrimary, this, flash.image);
            imgBg.setColorFilter(getResources().getColor(R.color.black_54), PorterDuff.Mode.DARKEN);
        }
        Pair<String, String> namePic = App.gif().getNamePic(flash.fromPhone);
        mContactNameView.setText(namePic.first);
        Utils.lazyLoadImage(mContactImageView,R.drawable.user, IncomingFlash.this, namePic.second);
    }

    /**
     * Gives a glow pad position the icon, description and state id that belong to a response type;
     * a type without a case leaves that position unchanged.
     */
    public void setTarget(int position, int type) {
        switch (type) {
            case ContactItem.State.ACCEPT:
                mGlowPadView.setTarget(position, true, R.drawable.ic_lockscreen_answer, getResources().getString(R.string.description_target_answer), ContactItem.State.ACCEPT);
                break;
            case ContactItem.State.REJECT:
                mGlowPadView.setTarget(position, true, R.drawable.ic_lockscreen_decline, getResources().getString(R.string.description_target_decline), ContactItem.State.REJECT);
                break;
            case ContactItem.State.MSG:
                mGlowPadView.setTarget(position, true, R.drawable.ic_lockscreen_text, getResources().getString(R.string.description_target_send_sms), ContactItem.State.MSG);
                break;
            case ContactItem.State.LOCATION:
                mLocPosition=position;
                mGlowPadView.setTarget(position, true, R.drawable.ic_lockscreen_location, getResources().getString(R.string.description_target_location), ContactItem.State.LOCATION);
                break;
            case ContactItem.State.CALL:
                mGlowPadView.setTarget(position, true, R.drawable.ic_lockscreen_call, getResources().getString(R.string.description_target_call), ContactItem.State.CALL);
                break;
            case ContactItem.State.PHOTO:
                mGlowPadView.setTarget(position,true,R.drawable.ic_lockscreen_photo, getResources().getString(R.string.description_target_camera), ContactItem.State.PHOTO);
                break;
        }
    }

    /**
     * Wires the glow pad's gestures and builds the ordered list of response targets from
     * flash.buttons.
     */
    public void initController(){
        mGlowPadView.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
            @Override
            public void onGrabbed(View v, int handle) {
                // Grabbing the handle counts as noticing the flash, so the ring and vibration stop
                // for good here, not just while the handle is held.
                mContactImageView.setVisibility(View.GONE);
                toggleBlur(true);
                if (mediaPlayer!= null) mediaPlayer.release();
                if (mVibrate != null) mVibrate.cancel();
            }

            @Override
            public void onReleased(View v, int handle) {
                // Shows the contact picture again 100 ms after release, once the overlay has
                // started fading out.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContactImageView.setVisibility(View.VISIBLE);
                    }
                }, 100);
                toggleBlur(false);
            }

            @Override
            public void onTrigger(View v, int target) {
                // The target index is turned into a ContactItem.State id, so onRespond gets the
                // meaning of the target and not its position.
                onRespond(mGlowPadView.getTargetID(target));
            }

            @Override
            public void onGrabbedStateChange(View v, int handle) {

            }

            @Override
            public void onFinishFinalAnimation() {
            }

            @Override
            public void onTargetHover(View v, int target) {
                setHintText(mGlowPadView.getTargetID(target));
                mHintText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTargetHoverOut(View v, int target) {
                mHintText.setVisibility(View.GONE);
            }
        });

        ArrayList<Integer> items = new ArrayList<>();
        // ACCEPT is always added first, so it takes position 0.
        items.add(ContactItem.State.ACCEPT);
        // flash.buttons is a bit mask of the extra response options chosen by the sender
        if (flash.buttons != 0) {
            // Example: buttons = 3 adds LOCATION and then MSG, so the list is ACCEPT, LOCATION,
            // MSG, REJECT, its size is 4, and setTargetsDisabled(false, false, true) is called.
            if ((flash.buttons & 2) != 0) items.add(ContactItem.State.LOCATION);
            if ((flash.buttons & 1) != 0) items.add(ContactItem.State.MSG);
            if ((flash.buttons & 4) != 0) items.add(ContactItem.State.CALL);
            if ((flash.buttons & 8) != 0) items.add(ContactItem.State.PHOTO);
            items.add(ContactItem.State.REJECT);
            // The size counts ACCEPT and REJECT as well. When all four bits are set the size is 6,
            // which has no case, so setTargetsDisabled is not called.
            switch (items.size()) {
                case 2:
                    mGlowPadView.setTargetsDisabled(true, true, true);
                    break;
                case 3:
                    mGlowPadView.setTargetsDisabled(false, true, true);
                    break;
                case 4:
                    mGlowPadView.setTargetsDisabled(false, false, true);
                    break;
                case 5:
                    mGlowPadView.setTargetsDisabled(false, false, false);
                    break;
            }
        }else{
            // When no bits are set, the raw state ids 5, 6, 7 and 4 follow ACCEPT and
            // setTargetsDisabled is not called.
            items.add(5);items.add(6);items.add(7);items.add(4);
        }
        // Each list index becomes the target's position on the pad.
        for(int i=0; i<items.size();i++) setTarget(i, items.get(i));
    }

    /**
     * Demo mode skips the countdown and the busy flag entirely; if App.gif() is null the screen
     * just finishes without onFinish's teardown.
     */
    public void initTimer() {
        if (!isDemo){
            if (App.gif()==null)
                finish();
            else{
                // Marks this user as busy under preferences/<own phone>/busy; onFinish sets it
                // back to false.
                App.gif().fReference.child("preferences").child(App.gu().phone).child("busy").setValue(true);
                long ts = System.currentTimeMillis();
                // Remaining time is the window less the flash's age. Example: with offsetAdd 0 and
                // a flash stamped 10,000 ms ago, duration = 75,000 - 10,000 = 65,000 ms.
                long duration = INCOMING_DURATION - ((long) App.gif().offsetAdd + ts - flash.timestamp);
                Log.e("Countdown", "Pending: " + flash.timestamp + " Duration: " + duration);
                // A flash already past its window is missed immediately, which runs onFinish and
                // sets finishFlag before onCreate reaches the ringer.
                if (duration<0)
                    onMissed();
                else{
                    if (timer!= null)timer.cancel();
                    // The one-second ticks only log; only onFinish acts.
                    timer = new CountDownTimer(duration, 1000) {
                        public void onTick(long millisUntilFinished) {
                            int secondsLeft = (int) millisUntilFinished / 1000;
                            L.d("Countdown incoming", "Tick left " + secondsLeft);
                        }
                        public void onFinish() {
                            onMissed();
                            L.d("Countdown", "Tick ended ");
                        }
                    };
                    timer.start();
                }
                // Reads the entry at pending/<sender phone><recipient phone> once, with the two
                // phone strings joined directly to form the key.
                App.gif().fReference.child("pending").child(flash.fromPhone + flash.toPhone).addListenerForSingleValueEvent(new ValueEventListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            Map<String, Long> pendingFlash = (Map<String, Long>) dataSnapshot.getValue();
                            L.d("Countdown incoming", "Pending flash ");
                            if (pendingFlash != null && pendingFlash.size() != 0) {
                                String key = (String) pendingFlash.keySet().toArray()[0];
                                Long pendingTime = pendingFlash.get(key);
                                L.ri("Flash", "<Responder> Offset:" + App.gif().offsetAdd + " -- " + flash.key);
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }
    }

    /**
     * Marks the flash MISSED. In demo mode it only shows the label; otherwise the screen is torn
     * down before the missed response is sent and the missed notification is shown.
     */
    public void onMissed() {
        flash.response = ContactItem.State.MISSED;
        if(isDemo){
            TastyToast.makeText(getApplicationContext(), setHintText(flash.response), TastyToast.LENGTH_LONG, TastyToast.INFO);
            onFinish();
        }else {
            onFinish();
            pushApi.respond(flash);
            pushApi.showMissedNotification(flash);
        }
    }

    /**
     * Runs its teardown once and is reached from every ending path. It stops the dialog, timer,
     * ringer and vibration, clears the sticky notification, finishes the screen and, outside demo
     * mode, clears the busy flag and starts deadIntent.
     */
    public void onFinish() {
        if(!finishFlag) {
            finishFlag = true;
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (timer != null) timer.cancel();
            timer = null;
            if (mediaPlayer != null) mediaPlayer.release();
            if (mVibrate != null) mVibrate.cancel();
            // The ACTION_KILL broadcast makes the receiver registered in reshowNotification
            // unregister itself.
            Intent killThemAll = new Intent();
            killThemAll.setAction("com.pelvabex.herd.ACTION_KILL");
            sendBroadcast(killThemAll);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(PushAPI.STICKY_NOTI);
            finish();
            if (!isDemo) {
                App.gif().fReference.child("preferences").child(App.gu().phone).child("busy").setValue(false);
                startActivity(deadIntent);
            }

        }
    }

    /**
     * In demo mode any target just shows its label and closes the screen. Otherwise flash.response
     * is set first, and each branch below decides what goes into flash.payload before sending.
     */
    public void onRespond(int what) {
        if(isDemo){
            TastyToast.makeText(getApplicationContext(), setHintText(what),TastyToast.LENGTH_LONG,TastyToast.INFO);
            onFinish();
        }
        else {
            L.d("Notification", "Incoming screen From " + flash.fromPhone + " response " + flash.response);
            flash.response = what;
            // Example: fromPhone " 4412345 " becomes "tel:+4412345". CALL then falls to the last
            // branch, so the response is sent and onFinish opens the dialer through deadIntent.
            if (flash.response == ContactItem.State.CALL) {
                String uri = "tel:" + "+" + flash.fromPhone.trim();
                deadIntent = new Intent(Intent.ACTION_DIAL);
                deadIntent.setData(Uri.parse(uri));
            }
            if (flash.response == ContactItem.State.MSG)//Message
            {
                // Sending happens later from the dialog; cancelling it leaves this screen and its
                // countdown running.
                messageDialog();
            } else if (flash.response == ContactItem.State.LOCATION) {
                try {
                    dialog = new ProgressDialog(this, R.style.RedDialog);
                    dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.bounce_animation));
                    dialog.setTitle("Locating");
                    dialog.setMessage(this.getString(R.string.finding_loc));
                    dialog.show();
                    // Payload starts as "latitude,longitude" when a location is known; otherwise
                    // it keeps its earlier value.
                    if (mLocation != null) flash.payload = mLocation.getLatitude() + "," + mLocation.getLongitude();
                    PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);
                    result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
                        @Override
                        public void onResult(@NonNull PlaceLikelihoodBuffer likelyPlaces) {
                            dialog.dismiss();
                            // Only the most likely place is used, and only if its likelihood is
                            // above zero; its name is appended after the near_prefix string.
                            if (likelyPlaces.getCount() > 0 && likelyPlaces.get(0).getLikelihood() > 0) {
                                PlaceLikelihood place = likelyPlaces.get(0);
                                flash.payload += getString(R.string.near_prefix) + place.getPlace().getName();
                            }
                            // The buffer is released before the screen closes and the response is
                            // sent.
                            likelyPlaces.release();
                            onFinish();
                            pushApi.respond(flash);
                        }
                    });
                } catch (SecurityException ex) {
                    // The response is still sent without a place name when the Places call is
                    // refused.
                    Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
                    onFinish();
                    pushApi.respond(flash);
                }
            } else if (flash.response == ContactItem.State.PHOTO) {
                // If the camera permission is denied, nothing is sent and the screen stays open so
                // another target can be chosen.
                askCamera(new BackendAPI.Callback<Boolean>() {
                    @Override
                    public void done(Boolean granted) {
                        if (granted) {
                            Intent intent = new Intent(IncomingFlash.this, ImagePickerActivity.class);
                            intent.putExtra("showCamera", true);
                            intent.putExtra("mode", 1);
                            startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                        }
                    }
                });
            } else {
                pushApi.respond(flash);
                onFinish();
            }
        }
    }

    /**
     * Handles only a successful result of the image picker; a cancelled pick leaves the screen
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
            // Expects the picker to return at least one image. A null image or empty path turns
            // the response into a MSG with a fixed text.
            if (images.get(0) == null || images.get(0).getPath().toString().length() == 0) {
                flash.response = ContactItem.State.MSG;
                flash.payload = "Couldn't upload image";
                if(isDemo){
                    TastyToast.makeText(getApplicationContext(), setHintText(flash.response), TastyToast.LENGTH_LONG,TastyToast.INFO);
                    onFinish();
                }
                else {
                    onFinish();
                    pushApi.respond(flash);
                }
                return;
            }
            dialog = new ProgressDialog(this, R.style.RedDialog);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.bounce_animation));
            dialog.setIndeterminate(true);
            dialog.setTitle(getString(R.string.responding_flash));
            dialog.setMessage(getString(R.string.uploading_image));
            dialog.show();
            final Uri imageUrl = Uri.parse(images.get(0).getPath());
            // Compression runs on a background thread, and the upload is started from the
            // UI-thread callback with the compressed file's path.
            Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {
                @Override
                protected String doWork() {
                    // Scales the image to fit 800x600, encodes it as WEBP at quality 75 and writes
                    // it into the public Pictures directory.
                    File compressedImageFile = new Compressor.Builder(IncomingFlash.this)
                            .setMaxWidth(800)
                            .setMaxHeight(600)
                            .setQuality(75)
                            .setCompressFormat(Bitmap.CompressFormat.WEBP)
                            .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                            .build()
                            .compressToFile(new File(imageUrl.getPath()));
                    return compressedImageFile.getAbsolutePath();
                }
                @Override
                protected void thenDoUiRelatedWork(String result) {
                    String url="file://" + result;
                    // The upload is stored under images/<flash.key>, and on success the payload
                    // becomes its download URL.
                    App.gif().fStorage.getReference("images").child(flash.key).putFile(Uri.parse(url))
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    flash.payload = taskSnapshot.getDownloadUrl().toString();
                                    onFinish();
                                    pushApi.respond(flash);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed upload is reported to the sender as a MSG response with a
                            // fixed text instead of a photo.
                            flash.response = ContactItem.State.MSG;
                            flash.payload = "Couldn't upload image";
                            onFinish();
                            pushApi.respond(flash);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the 18dp prefix followed by a 28dp label for the response id, shows it in mHintText
     * and returns the plain text, which the demo toasts use. An id with no case gives an empty
     * label.
     */
    public String setHintText(int what){
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(mRespondWithPrefix);
        SpannableString spannableString ;
        switch (what){
            default:
                spannableString = new SpannableString("");
                break;
            case ContactItem.State.ACCEPT:
                spannableString =  new SpannableString("YES");
                spannableString.setSpan(new AbsoluteSizeSpan(28,true), 0, "YES".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case ContactItem.State.REJECT:
                spannableString =  new SpannableString("NO ");
                spannableString.setSpan(new AbsoluteSizeSpan(28,true), 0, "NO ".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case ContactItem.State.MSG:
                spannableString =  new SpannableString("MESSAGE");
                spannableString.setSpan(new AbsoluteSizeSpan(28,true), 0, "MESSAGE".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case ContactItem.State.LOCATION:
                spannableString =  new SpannableString("LOCATION");
                spannableString.setSpan(new AbsoluteSizeSpan(28,true), 0, "LOCATION".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case ContactItem.State.CALL:
                spannableString =  new SpannableString("CALLBACK");
                spannableString.setSpan(new AbsoluteSizeSpan(28,true), 0, "CALLBACK".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case ContactItem.State.PHOTO:
                spannableString =  new SpannableString("PHOTO");
                spannableString.setSpan(new AbsoluteSizeSpan(28,true), 0, "PHOTO".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
        }
        sb.append(spannableString);
        mHintText.setText(sb, TextView.BufferType.SPANNABLE);
        return sb.toString();
    }

    /**
     * Runs when the message fade ends, because toggleBlur attaches it to that animation only; it
     * shows the translucent overlay and after 100 ms restores full alpha on the three texts.
     */
    Animator.AnimatorListener blurAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            findViewById(R.id.translucent_layout).setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTopText.setAlpha(1f);
                    mTouchRespond.setAlpha(1f);
                    mMessageTextView.setAlpha(1f);
                }
            },100);
        }
        @Override
        public void onAnimationCancel(Animator animation) {

        }
        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Hides the overlay once it has faded to 0 and resets its alpha to 0.6, so the next blur shows
     * it at that alpha.
     */
    Animator.AnimatorListener unblurAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            findViewById(R.id.translucent_layout).setVisibility(View.GONE);
            findViewById(R.id.translucent_layout).setAlpha(0.6f);
        }
        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    /**
     * Blur fades the three texts to 0.2 over 100 ms. Unblur fades only the overlay, and the
     * ViewPropertyAnimator starts by itself on the next frame without start().
     */
    private void toggleBlur(boolean blur){
        int duration = 100;
        if (blur) {
            mMessageTextView.animate().
                    setDuration(duration).
                    alpha(0.2f).
                    setListener(blurAnimatorListener).
                    start();
            mTopText.animate().
                    setDuration(duration).
                    alpha(0.2f).
                    start();
            mTouchRespond.animate().
                    setDuration(duration).
                    alpha(0.2f).
                    start();
        } else {
            findViewById(R.id.translucent_layout).animate().
                    setDuration(duration).
                    alpha(0.0f).
                    setListener(unblurAnimatorListener);
        }
    }

    /**
     * The pattern starts at once, vibrates 100 ms and pauses 1000 ms, and repeat index 0 loops it
     * until cancelled. Silent mode does nothing, vibrate mode only vibrates, and normal mode
     * vibrates only when VIBRATE_WHEN_RINGING is 1.
     */
    private void SetRinger() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        long[] pattern = {0L, 100L, 1000L};
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT://0
                break;
            case AudioManager.RINGER_MODE_NORMAL://2
                if (android.provider.Settings.System.getInt(getApplicationContext().getContentResolver(),
                        android.provider.Settings.System.VIBRATE_WHEN_RINGING, 0) == 1) {
                    mVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    mVibrate.vibrate(pattern, 0);
                }
                try{
                    // The notification is posted only in normal ringer mode and never in demo
                    // mode.
                    if (!isDemo)reshowNotification(flash);
                    // Loops the default ringtone on the ring stream and starts it when the
                    // asynchronous prepare completes. Any failure is logged, and vibration that
                    // has already started keeps going.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.reset();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setDataSource(this, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
                        mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_RING);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        }
                    });
                }catch (Exception e){
                    Log.e("IncomingFlash", "Ringer", e);
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE://1
                mVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                mVibrate.vibrate(pattern, 0);
                break;
        }
    }

    /**
     * With neither location permission granted, a warning is shown and mLocation stays null.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TastyToast.makeText(this, this.getString(R.string.location_nopermission), TastyToast.LENGTH_LONG, TastyToast.WARNING);
        }
        else {
            try {
                mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                // When no last location exists, a LOCATION target stays on the pad but gets the
                // disabled icon.
                if (mLocation == null && mLocPosition!= -1){
                    mGlowPadView.mTargetDrawables.get(mLocPosition).setDrawable(getResources(), R.drawable.ic_lockscreen_location_disabled);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Asks for the camera permission and reports the outcome through the callback; a denial also
     * shows an error toast.
     */
    public void askCamera(final BackendAPI.Callback<Boolean> callback) {
        new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        callback.done(true);
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        callback.done(false);
                        TastyToast.makeText(IncomingFlash.this, getString(R.string.camera_nopermission), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                })
                .setDeniedMessage(getString(R.string.CAMERA_RATIONALE))
                .setPermissions(android.Manifest.permission.CAMERA)
                .check();
    }

    private boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @Override
    public void onBackPressed() {
        //Empty body to prevent user's back press
    }

    /**
     * A press of the volume or power key silences the ringer and vibration. Both the down and up
     * events are consumed, so the volume does not change.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (mediaPlayer!= null) mediaPlayer.release();
                    if (mVibrate != null) mVibrate.cancel();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Offers four quick replies from preferences plus a custom text field; the screen closes only
     * when a reply is sent.
     */
    private void messageDialog(){
        final Dialog myDialog = new Dialog(this, R.style.CustomDialogTheme);
        // Clearing these flags lets the dialog's EditText take focus and bring up the soft
        // keyboard.
        myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        myDialog.setContentView(R.layout.dialog_message);
        Preferences preferences=App.gif().preferences;
        if(preferences == null) {
            // Falls back to default preferences for this user when none are loaded; quickResponses
            // must have at least four entries for the lines below.
            preferences = Preferences.getDefault(App.gu().phone);
        }
        final RelativeLayout layoutEdit = (RelativeLayout) myDialog.findViewById(R.id.layoutEdit);
        final EditText customText = (EditText) myDialog.findViewById(R.id.editReply);
        TextView send = (TextView) myDialog.findViewById(R.id.btnSend);
        TextView cancel = (TextView) myDialog.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }});
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is ignored and the dialog stays open.
                if (customText.getText().toString().trim().length() > 0) {
                    flash.payload = customText.getText().toString().trim();
                    myDialog.dismiss();
                    if(isDemo) {
                        TastyToast.makeText(getApplicationContext(), setHintText(flash.response), TastyToast.LENGTH_LONG,TastyToast.INFO);
                        onFinish();
                    }
                    else {
                        onFinish();
                        pushApi.respond(flash);
                    }
                }
            }
        });

        LinearLayout layout = (LinearLayout) myDialog.findViewById(R.id.parent);
        final LinearLayout layoutList = (LinearLayout) myDialog.findViewById(R.id.layoutList);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each quick reply sends its own displayed text, trimmed.
                flash.payload = ((TextView) v).getText().toString().trim();
                if(isDemo) {
                    TastyToast.makeText(getApplicationContext(), setHintText(flash.response), TastyToast.LENGTH_LONG,TastyToast.INFO);
                    myDialog.dismiss();
                    onFinish();
                }
                else {
                    myDialog.dismiss();
                    onFinish();
                    pushApi.respond(flash);
                }
            }};
        myDialog.findViewById(R.id.tv1).setOnClickListener(listener);
        myDialog.findViewById(R.id.tv2).setOnClickListener(listener);
        myDialog.findViewById(R.id.tv3).setOnClickListener(listener);
        myDialog.findViewById(R.id.tv4).setOnClickListener(listener);
        ((TextView)myDialog.findViewById(R.id.tv1)).setText(preferences.quickResponses.get(0));
        ((TextView)myDialog.findViewById(R.id.tv2)).setText(preferences.quickResponses.get(1));
        ((TextView)myDialog.findViewById(R.id.tv3)).setText(preferences.quickResponses.get(2));
        ((TextView)myDialog.findViewById(R.id.tv4)).setText(preferences.quickResponses.get(3));
        // The fifth item swaps the quick-reply list for the edit field and shows the keyboard.
        myDialog.findViewById(R.id.tv5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutEdit.setVisibility(View.VISIBLE);
                layoutList.setVisibility(View.GONE);
                myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                customText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(customText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        myDialog.show();
    }

    /**
     * Silences the ringer and vibration when the screen turns off, without ending the flash.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (mediaPlayer!= null) mediaPlayer.release();
                if (mVibrate != null) mVibrate.cancel();
            }
        }
    }

    /**
     * Replaces any earlier sticky notification and receiver with new ones whose Accept and Reject
     * buttons answer this flash directly from the notification shade.
     */
    private void reshowNotification(final Flash flash) {
        Context context = App.gi().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(PushAPI.STICKY_NOTI);
        // The kill broadcast is sent before the new receiver is registered, so it is aimed at a
        // receiver left by an earlier call.
        Intent killThemAll = new Intent();
        killThemAll.setAction("com.pelvabex.herd.ACTION_KILL");
        context.sendBroadcast(killThemAll);
        final IntentFilter filterNo = new IntentFilter("com.pelvabex.herd.ACTION_NO");
        final IntentFilter filterYes = new IntentFilter("com.pelvabex.herd.ACTION_YES");
        final IntentFilter killFilter = new IntentFilter("com.pelvabex.herd.ACTION_KILL");
        // A new random token for each call; YES or NO broadcasts carrying any other token are
        // ignored, so a button from an older notification cannot answer this flash.
        final String responseToken = UUID.randomUUID().toString();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("com.pelvabex.herd.ACTION_NO".equals(intent.getAction())) {
                    if (!responseToken.equals(intent.getStringExtra("responseToken"))) return;
                    // Answering from the notification sends NO at once without bringing this
                    // screen forward; onFinish then closes it (ring and countdown stop), clears
                    // the notification and tells other listeners to stop.
                    flash.response = ContactItem.State.REJECT;
                    context.unregisterReceiver(this);
                    pushApi.respond(flash);
                    onFinish();
                } else if ("com.pelvabex.herd.ACTION_YES".equals(intent.getAction())) {
                    // Accepting from the notification sends YES the same way and closes this
                    // screen through onFinish.
                    if (!responseToken.equals(intent.getStringExtra("responseToken"))) return;
                    flash.response = ContactItem.State.ACCEPT;
                    context.unregisterReceiver(this);
                    pushApi.respond(flash);
                    onFinish();
                } else if ("com.pelvabex.herd.ACTION_KILL".equals(intent.getAction())) {
                    // The onFinish broadcast, or the next reshowNotification call, removes this
                    // receiver so it does not outlive the flash.
                    context.unregisterReceiver(this);
                }
            }
        };

        // Register the broadcast receiver
        context.registerReceiver(receiver, filterNo);
        context.registerReceiver(receiver, filterYes);
        context.registerReceiver(receiver, killFilter);

        L.ri("Flash","<Responder> Reshow notification " + flash.key);
        Intent flashIntent = new Intent(context, IncomingFlash.class);
        // The content intent reopens this screen with the same flash bundle; below API 21 the
        // screen is also started straight away.
        flashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flashIntent.putExtra("flash",flash.toBundle());
        flashIntent.putExtra("ACTION", 2);
        if (Build.VERSION.SDK_INT < 21)
            context.startActivity(flashIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, flashIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent yesReceive = new Intent();
        yesReceive.setAction("com.pelvabex.herd.ACTION_YES");
        yesReceive.setPackage(context.getPackageName());
        yesReceive.putExtra("responseToken", responseToken);
        // With a fixed request code and FLAG_UPDATE_CURRENT, each call replaces the token extra in
        // the earlier pending broadcast for the same action.
        PendingIntent pendingIntentAccept = PendingIntent.getBroadcast(context, 12346, yesReceive, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent noReceive = new Intent();
        noReceive.setAction("com.pelvabex.herd.ACTION_NO");
        noReceive.setPackage(context.getPackageName());
        noReceive.putExtra("responseToken", responseToken);
        PendingIntent pendingIntentReject = PendingIntent.getBroadcast(context, 23132, noReceive, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = null;
        Bitmap picture = null;
        // The flash image becomes the big picture and the sender's contact picture becomes the
        // large icon, each only when it is available.
        if (flash.image != null) picture =
                PushAPI.getBitmapFromURL(flash.image,false);
        Pair<String, String> namePic = App.gif().getNamePic(flash.fromPhone);
        if (namePic.second != null)
            icon = PushAPI.getThumbnail(context.getContentResolver(), Uri.parse(namePic.second));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_flash)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(getString(R.string.from_flash) + namePic.first)
                .setContentText(flash.msg)
                .setAutoCancel(false)
                .setLights(0xFFFF0000, 1, 1)
                .addAction(R.drawable.ic_stat_accept, getString(R.string.accept), pendingIntentAccept)
                .addAction(R.drawable.ic_stat_reject, getString(R.string.reject), pendingIntentReject)
                .setContentIntent(pendingIntent);
        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }
        if (picture != null) {
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setSummaryText(flash.msg);
            notiStyle.bigPicture(picture);
            notificationBuilder.setStyle(notiStyle);
            if (icon != null) notiStyle.bigLargeIcon(icon);
        }
        // The notification is ongoing so the user cannot swipe it away; onFinish removes it by
        // cancelling STICKY_NOTI.
        notificationBuilder.setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(PushAPI.STICKY_NOTI, notification);
    }

}
