/*
 * Screen for writing a message to one contact and sending it, with an optional picture, through
 * PushAPI; the contact comes from the first row of a deep-link URI or from the "USER" extra.
 * Startup runs in a fixed order: onCreate asks App.gif() to invalidate the user, and that callback
 * requests storage permissions. Only a grant runs init to look up the views, then loads the
 * contact from cache or from one database read before populate wires the controls. populate also
 * lists the last three past messages to this contact and swaps in an empty view when there are
 * none. A connectivity receiver, registered in onResume and unregistered in onPause, switches
 * between the main layout and a no-internet layout.
 */
package com.pelvabex.herd.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.ConnectivityUtils;
import com.pelvabex.herd.controller.HistoryAdapter;
import com.pelvabex.herd.controller.PushAPI;
import com.pelvabex.herd.controller.Utils;
import com.pelvabex.herd.controller.WrapContentLinearLayoutManager;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.model.User;
import com.pelvabex.herd.view.customview.CircleImageView;
import com.pelvabex.herd.view.customview.ContactItem;
import com.pelvabex.herd.view.customview.superpopup.PopupActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.sdsmdg.tastytoast.TastyToast;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import needle.Needle;
import needle.UiRelatedTask;

import org.ocpsoft.prettytime.PrettyTime;

public class ComposeActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell a buttons-popup result from an image-picker
     * result.
     */
    private static final int INTENT_REQUEST_GET_BUTTONS = 12;
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    EditText edtCompose;
    CircleImageView imgProfile;
    TextView txtName, txtLastSeen;

    ImageView imgBg;
    ContactItem ctUser;
    RecyclerView mRecycler;
    /**
     * Contact being written to, set from the cache or the database listener; populate reads its
     * fields directly, so it must be non-null by then.
     */
    User friend;
    /**
     * Database node users/<key> for the contact; it stays null until storage permission is
     * granted, which onDestroy checks for.
     */
    DatabaseReference reference;
    RelativeLayout emptyView;
    Button btnPost;
    ProgressDialog dialog;
    /**
     * Image to attach, where null means text only; the photo button clears it, and so does the
     * start of each picker result.
     */
    Uri imageUrl;
    BroadcastReceiver internetReceiver;
    private String mQuery = "";

    /**
     * Value sent with every post and copied into the options and preview Flash objects; it is
     * replaced by the "buttons" int from the options popup, which falls back to 0 if that extra is
     * missing.
     */
    private int buttons = 7;
    /**
     * Phone number read from a deep-link URI; when set, it takes priority over the USER extra.
     */
    String phone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);

        //Deeplinking support
        emptyView = (RelativeLayout) findViewById(R.id.emptyView);
        Uri data = getIntent().getData();
        if (data != null && data.toString().length() > 0) {
            // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
            Cursor c = managedQuery(data, null, null, null, null);
            // Only the first row's "DATA1" column is read. If there are no rows, phone stays null
            // and the "USER" extra is used later; without that either, the screen closes below.
            if (c.moveToNext()) {
                phone = c.getString(c.getColumnIndex("DATA1"));
            }
        }
        // With no contact source there is nothing to compose to, so the screen closes, and the
        // return keeps the rest of onCreate from running on a finishing activity.
        if (phone == null && !getIntent().hasExtra("USER")){
            TastyToast.makeText(ComposeActivity.this, getString(R.string.NO_USER), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            finish();
            return;
        }

        // Permission handling and all later setup wait for this callback, so the screen stays
        // unpopulated until it fires.
        App.gif().invalidateUser(new BackendAPI.Callback<User>() {
            @Override
            public void done(User object) {
                askPermissions();
            }
        });

    }

    /**
     * Asks for storage read and write. A grant sets up the screen, while a denial shows an
     * indefinite snackbar whose Retry calls this method again.
     */
    public void askPermissions(){
        TedPermission permission = new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        String userkey = (phone != null ? phone : getIntent().getStringExtra("USER"));
                        // Database keys use the number without plus signs, e.g. "+123" becomes
                        // "123"; replace removes every "+", not only a leading one.
                        userkey = userkey.replace("+", "");
                        reference = App.gif().fReference.child("users").child(userkey);

                        // init must run before populate, because populate uses the views that init
                        // looks up.
                        init();
                        //Try fetching the object from cache
                        friend = App.gif().getCachedUser(userkey);
                        if (friend == null) {
                            // On a cache miss the contact is fetched from the database, and the
                            // listener calls populate once the data arrives.
                            reference.addValueEventListener(listener);
                        } else {
                            populate();
                        }
                    }
                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.CACHING_RATIONALE, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.RETRY, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        askPermissions();
                                    }
                                }).show();
                    }
                })
                .setDeniedMessage(R.string.CACHING_RATIONALE)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        permission.check();

    }

    /**
     * Used as a one-shot read: each path removes the listener again, so later changes to the
     * contact do not call populate a second time. A missing user or a cancelled read closes the
     * screen.
     */
    ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            friend = dataSnapshot.getValue(User.class);
            if (friend == null) {
                TastyToast.makeText(ComposeActivity.this, getString(R.string.NO_USER), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                reference.removeEventListener(listener);
                finish();
                return;
            }
            populate();
            reference.removeEventListener(listener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            TastyToast.makeText(ComposeActivity.this, getString(R.string.NO_USER), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            reference.removeEventListener(listener);
            finish();
        }
    };


    /**
     * Asks for camera permission, then opens the picker with its camera option, and the result
     * returns under INTENT_REQUEST_GET_IMAGES. A denial offers Retry, which calls this method
     * again.
     */
    private void getImages() {
        TedPermission permission = new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(ComposeActivity.this, ImagePickerActivity.class);
                        intent.putExtra("showCamera", true);
                        intent.putExtra("mode", 1);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.CAMERA_RATIONALE, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.RETRY, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getImages();
                                    }
                                }).show();
                    }
                })
                .setDeniedMessage(R.string.CAMERA_PERMISSION_MANUAL)
                .setPermissions(Manifest.permission.CAMERA);
        permission.check();
    }

    /**
     * Looks up the views and builds the upload progress dialog, which cannot be cancelled and so
     * stays until the send callback dismisses it.
     */
    public void init() {
        edtCompose = (EditText) findViewById(R.id.edtCompose);
        txtLastSeen = (TextView) findViewById(R.id.txtLastSeen);
        txtName = (TextView) findViewById(R.id.txtName);
        ctUser = (ContactItem) findViewById(R.id.contact_item);
        mRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        imgProfile = (CircleImageView) findViewById(R.id.imgProfile);
        imgBg = (ImageView) findViewById(R.id.imgBg);
        btnPost = (Button) findViewById(R.id.btnPost);
        dialog = new ProgressDialog(this, R.style.RedDialog);
        dialog.setCancelable(false);
        dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.run_animation));
        dialog.setMessage(getString(R.string.UPLOADING_IMAGE));

    }

    /**
     * Wires every control and fills in the contact header; it needs init to have run and friend to
     * be non-null.
     */
    public void populate() {
        if (getIntent().hasExtra("IMAGE_URI")) {
            String uri = getIntent().getExtras().getString("IMAGE_URI");
            imageUrl = Uri.parse(uri);
            imageUrl = Uri.parse("file://" + uri);
            imgBg.setImageURI(imageUrl);
            imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        edtCompose.setCursorVisible(true);

        // Toggles the attachment: with no image it opens the picker, otherwise it removes the
        // current image.
        findViewById(R.id.imgPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageUrl == null) {
                    getImages();
                } else {
                    imageUrl = null;
                    imgBg.setImageDrawable(null);
                }
            }
        });
        edtCompose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Bundle searchData = new Bundle();
                mQuery = edtCompose.getText().toString();
                searchData.putString("query", mQuery);

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int decrement, int increment) {
                //Change the font dynamically
                int count = charSequence.toString().trim().length();
                // The font shrinks as the trimmed length grows: 10 chars give 32sp, 40 give 24sp
                // and 100 give 18sp. Only lengths above 0 change the size, so clearing the text
                // keeps the last size.
                if (count > 0) {
                    if (count < 32) {
                        edtCompose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                    } else if (count < 64) {
                        edtCompose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    } else {
                        edtCompose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                    btnPost.setEnabled(true);

                } else {
                    btnPost.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank or whitespace-only drafts are refused with a toast; the text is trimmed
                // only for this check and is sent as typed.
                if (edtCompose.getText().toString().trim().length() == 0) {
                    TastyToast.makeText(ComposeActivity.this, getString(R.string.EMTPY_MSG), TastyToast.LENGTH_LONG, TastyToast.INFO);
                } else {
                    // Disabled so that a second tap cannot send twice.
                    btnPost.setEnabled(false);
                    // With an image, the screen stays open behind the progress dialog until the
                    // callback fires. A text-only post closes the screen at once, but finish()
                    // does not stop this method, so sendTell below still runs.
                    if (imageUrl != null) {
                        dialog.show();
                    } else {
                        finish();
                    }
                    PushAPI api = new PushAPI();
                    api.sendTell(App.gif().user, friend, edtCompose.getText().toString(), imageUrl, new BackendAPI.Callback<String>() {
                        @Override
                        public void done(String object) {
                            // The dialog is dismissed only if showing, which covers text-only
                            // posts where it never opened.
                            if (dialog.isShowing())
                                dialog.dismiss();
                            reference.removeEventListener(listener);
                            finish();
                        }
                    }, buttons);
                }
            }
        });

        // Last-seen time is friend.lastOnline minus App.gif().offsetAdd, which PrettyTime formats
        // as a relative phrase.
        long lastOnlineTime = friend.lastOnline - (long) App.gif().offsetAdd;
        txtLastSeen.setText(new PrettyTime().format(new Date(lastOnlineTime)));
        // The name shown is the first value from getNamePic; the second value is used as the
        // picture only when the contact has no avatarUri.
        Pair<String, String> names = App.gif().getNamePic(friend.phone);
        txtName.setText(names.first);
        Utils.lazyLoadImage(imgProfile, R.drawable.user, this, (friend.avatarUri == null ? names.second : friend.avatarUri));
        // Any non-null connections value counts as online.
        if (friend.connections != null) {
            ctUser.setOnlineState(true);
        } else {
            ctUser.setOnlineState(false);
        }

        // Opens the buttons popup with the current draft packed into a Flash; the chosen value
        // returns through onActivityResult under INTENT_REQUEST_GET_BUTTONS.
        findViewById(R.id.imgOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flash f = new Flash();
                f.fromPhone = App.gu().phone;
                f.toPhone = friend.phone;
                f.msg = edtCompose.getText().toString();
                f.buttons = buttons;
                if (imageUrl != null)
                    f.image = imageUrl.toString();
                Intent opt = new Intent(ComposeActivity.this, PopupActivity.class);
                opt.putExtra("flash", f.toBundle());
                opt.putExtra("popup", PopupActivity.BUTTONS_POPUP);
                startActivityForResult(opt, INTENT_REQUEST_GET_BUTTONS);
            }
        });


        // Shows the draft in IncomingFlash with the demo flag set; no result is expected back.
        findViewById(R.id.imgPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flash f = new Flash();
                f.fromPhone = App.gu().phone;
                f.toPhone = friend.phone;
                f.msg = edtCompose.getText().toString();
                f.buttons = buttons;
                if (imageUrl != null)
                    f.image = imageUrl.toString();
                Intent opt = new Intent(ComposeActivity.this, IncomingFlash.class);
                opt.putExtra("flash", f.toBundle());
                opt.putExtra("demo", true);
                startActivity(opt);
            }
        });

        final RecyclerView mList = (RecyclerView) findViewById(R.id.recyclerView);
        mList.setHasFixedSize(true);
        WrapContentLinearLayoutManager mManager = new WrapContentLinearLayoutManager(this);
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        mList.setLayoutManager(mManager);
        // History query: entries under tellIndex/<own phone> whose value equals the contact's
        // phone, ordered by value and capped at the last 3.
        Query keyRef = FirebaseDatabase.getInstance().getReference().child("tellIndex").child(App.gu().phone).orderByValue().equalTo(friend.phone).limitToLast(3);
        HistoryAdapter adapter = new HistoryAdapter(this, keyRef);
        mList.setAdapter(adapter);
        // The adapter's item count drives the empty view: 0 shows it and hides the list, and any
        // other count does the reverse.
        adapter.addItemListener(new BackendAPI.Callback<Integer>() {
            @Override
            public void done(Integer object) {
                enableEmptyView(object == 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The attachment is cleared first, so a cancelled pick leaves the message without an
        // image.
        if (requestCode == INTENT_REQUEST_GET_IMAGES) {
            imgBg.setImageDrawable(null);
            imageUrl = null;
            if (resultCode == Activity.RESULT_OK && data != null && resultCode == RESULT_OK) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
                // Only the first selected image is used, and until compression finishes imageUrl
                // points at the picked file.
                imageUrl = Uri.parse(images.get(0).getPath());
                // Compression runs on a Needle background thread; thenDoUiRelatedWork then
                // replaces imageUrl with the compressed file and shows it, on the UI thread.
                Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {
                    @Override
                    protected String doWork() {
                        File compressedImageFile = Compressor.getDefault(ComposeActivity.this).compressToFile(new File(imageUrl.getPath()));
                        return compressedImageFile.getAbsolutePath();
                    }

                    @Override
                    protected void thenDoUiRelatedWork(String masterResult) {
                        imageUrl = Uri.parse("file://" + masterResult);
                        imgBg.setImageURI(imageUrl);
                        imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
            }
        } else if (requestCode == INTENT_REQUEST_GET_BUTTONS) {
            if (resultCode == RESULT_OK) {
                buttons = data.getIntExtra("buttons", 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // reference is null if permission was never granted, so the check skips the removal in
        // that case; Glide's memory cache is cleared as the screen goes away.
        super.onDestroy();
        if (reference != null && listener != null)
            reference.removeEventListener(listener);
        Glide.get(this).clearMemory();
    }


    /**
     * Joins two keys with the greater one first, so argument order does not matter:
     * getKey("a","b") and getKey("b","a") both give "ba". String.compareTo makes the order
     * case-sensitive.
     */
    public static String getKey(String userA, String userB) {
        if (userA.compareTo(userB) > 0) {
            return userA + userB;
        }
        return userB + userA;
    }

    /**
     * Fills the text box and background from a Flash; only the views change, while imageUrl and
     * buttons stay as they were.
     */
    public void setupFlash(Flash flash) {
        edtCompose.setText(flash.msg);
        if (flash.image != null) {
            Utils.lazyLoadImage(imgBg, R.color.colorAccent, this, flash.image);
        }
    }

    private void enableEmptyView(boolean enabled) {
        if (enabled) {
            emptyView.setVisibility(View.VISIBLE);
            mRecycler.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            mRecycler.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------------------- INTERNET AVAILABLE --------------------------------------------------------------------------------
    private void noInternetCheck() {
        //Add receiver to check for internet connectivity
        if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
            // Sets the layout from the current state directly, without waiting for a broadcast.
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.noInternet).setVisibility(View.GONE);
        } else {
            findViewById(R.id.mainLayout).setVisibility(View.GONE);
            findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
        }
        // The receiver is built once and reused; each onResume registers it again, and the
        // matching onPause unregisters it.
        if (internetReceiver == null) {
            internetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
                        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.noInternet).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.mainLayout).setVisibility(View.GONE);
                        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        noInternetCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null only if onResume never ran; otherwise this undoes the registration made in
        // noInternetCheck.
        if (internetReceiver != null)
            unregisterReceiver(internetReceiver);
    }
}
