/*
 * Lets the user write a check-in message with an optional background photo and uploads that photo
 * to Firebase Storage. onCreate re-checks the user and then asks for storage permissions. Only
 * when those are granted does init bind the views, after which populate loads any IMAGE_URI extra
 * and wires the photo, text and post handlers. imageUrl is the shared state: it is set from the
 * intent or the picker, swapped off the UI thread for a compressed copy, and cleared by the photo
 * button. A connectivity receiver, registered in onResume and removed in onPause, switches between
 * the main layout and a no-internet view.
 */
package com.pelvabex.herd.view.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;
import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.ConnectivityUtils;
import com.pelvabex.herd.model.User;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.sdsmdg.tastytoast.TastyToast;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;

import needle.Needle;
import needle.UiRelatedTask;

public class CheckInActivity extends AppCompatActivity {
    //region variables
    private static final int INTENT_REQUEST_GET_IMAGES = 13;
    EditText edtCompose;
    TextView titleText;
    RecyclerView mRecycler;
    ImageView imgBg;
    /**
     * Null means no photo is attached; the post handler uploads only when this is set.
     */
    Uri imageUrl;
    ProgressDialog dialog;
    Button btnPost;
    /**
     * Created once by noInternetCheck and then reused, registered in every onResume and
     * unregistered in every onPause.
     */
    BroadcastReceiver internetReceiver;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        App.gif().invalidateUser(new BackendAPI.Callback<User>() {
            @Override
            public void done(User object) {
                // Permissions are requested whether or not the user check returned a user, because
                // object is never inspected.
                askPermissions();
            }
        });

    }


    /**
     * On grant it runs init and then populate, in that order, because populate uses the views that
     * init binds. On denial an indefinite snackbar appears whose retry action calls this method
     * again, so the prompt can repeat any number of times.
     */
    public void askPermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                init();
                populate();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // The first child of the content view serves as the snackbar anchor.
                ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                Snackbar.make(viewGroup, R.string.CACHING_RATIONALE, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.RETRY, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                askPermissions();
                            }
                        }).show();
            }

        };
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.CACHING_RATIONALE)
                .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .check();
    }


    /**
     * Asks for the camera permission before opening ImagePickerActivity. A denial shows a retry
     * snackbar that calls back into this method. The picker's result comes back to
     * onActivityResult under INTENT_REQUEST_GET_IMAGES.
     */
    private void getImages() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(CheckInActivity.this, ImagePickerActivity.class);
                intent.putExtra("showCamera", true);
                intent.putExtra("mode", 1);
                startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                Snackbar.make(viewGroup, R.string.CAMERA_RATIONALE, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.RETRY, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getImages();
                            }
                        }).show();
            }

        };
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.CAMERA_PERMISSION_MANUAL)
                .setPermissions("android.permission.CAMERA")
                .check();
    }

    /**
     * Must run before populate and before any picker result, since both use imgBg, edtCompose and
     * btnPost. The progress dialog cannot be cancelled, so only the upload listeners can close it.
     */
    public void init() {
        edtCompose = (EditText) findViewById(R.id.edtCompose);
        titleText = (TextView) findViewById(R.id.titleText);
        mRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        imgBg = (ImageView) findViewById(R.id.imgBg);
        btnPost = (Button) findViewById(R.id.btnPost);
        dialog = new ProgressDialog(this, R.style.RedDialog);
        dialog.setCancelable(false);
        dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.run_animation));
        dialog.setMessage(getString(R.string.UPLOADING_IMAGE));
        titleText.setText("Finding nearby friends...");
    }

    public void populate() {
        if (getIntent().hasExtra("IMAGE_URI")) {
            String uri = getIntent().getExtras().getString("IMAGE_URI");
            imageUrl = Uri.parse(uri);
            imageUrl = Uri.parse("file://" + uri);
            imgBg.setImageURI(imageUrl);
            imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }
        edtCompose.setCursorVisible(true);
        findViewById(R.id.imgPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo button toggles: with no image it opens the picker, and with an image
                // it removes it.
                if (imageUrl == null)
                    getImages();
                else {
                    imageUrl = null;
                    imgBg.setImageDrawable(null);
                }
            }
        });
        edtCompose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, final int start, int before, int count) {
                // Text size follows the trimmed length: 1 to 31 characters use 32sp, 32 to 63 use
                // 24sp, and 64 or more use 18sp. For example, 40 characters gives 24sp.
                final int newLength = s.toString().trim().length();
                if (newLength > 0) {
                    if (newLength < 32) {
                        edtCompose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                    } else if (newLength < 64) {
                        edtCompose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    } else {
                        edtCompose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                    btnPost.setEnabled(true);
                } else {
                    // Post stays enabled even for blank text; the click handler rejects empty
                    // input instead.
                    btnPost.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Whitespace-only text counts as empty, shows a toast and leaves the screen open.
                if (edtCompose.getText().toString().trim().length() == 0) {
                    TastyToast.makeText(CheckInActivity.this, getString(R.string.EMTPY_MSG),
                            TastyToast.LENGTH_LONG, TastyToast.INFO);
                } else {
                    // Disabled so repeated taps cannot start a second upload. Only the failure
                    // listener re-enables it, because success closes the activity.
                    btnPost.setEnabled(false);
                    if (imageUrl != null) {
                        dialog.show();
                        // Each upload gets its own object name under images, the current millis, a
                        // bar and the user's phone, e.g. 123|555.
                        App.gif().fStorage.getReference("images").child(System.currentTimeMillis() + "|" + App.gu().phone).putFile(imageUrl)
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                dialog.dismiss();
                                btnPost.setEnabled(true);
                                TastyToast.makeText(CheckInActivity.this, getString(R.string.upload_fail), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                            }
                        });
                    } else
                        finish();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the picker, a cancel included, first clears the previous photo, so
        // backing out leaves no image attached.
        if (requestCode == INTENT_REQUEST_GET_IMAGES) {
            imgBg.setImageDrawable(null);
            imageUrl = null;
            if (resultCode == RESULT_OK && data != null) {
                if (resultCode == RESULT_OK) {
                    ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
                    // Only the first selected image is used. picked keeps the exact Uri object so
                    // the later identity check can tell whether it is still current.
                    final Uri picked = imageUrl = Uri.parse(images.get(0).getPath());
                    Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {
                        @Override
                        protected String doWork() {
                            // Compression runs on a Needle background thread so the UI thread is
                            // not blocked by file work.
                            File compressedImageFile = Compressor.getDefault(CheckInActivity.this).compressToFile(new File(picked.getPath()));
                            return compressedImageFile.getAbsolutePath();
                        }

                        @Override
                        protected void thenDoUiRelatedWork(String url) {
                            // Until this runs, imageUrl still points at the uncompressed original.
                            // An image cleared or replaced meanwhile stays so.
                            if (imageUrl != picked) return;
                            // Reached only while imageUrl is the same object as picked. Because !=
                            // compares references, any reassignment, even to an equal path, counts
                            // as a change.
                            imageUrl = Uri.parse("file://" + url);
                            imgBg.setImageURI(imageUrl);
                            imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's memory cache when the activity goes away.
        Glide.get(this).clearMemory();
    }

    //region Internet check
   /*
        Internet checks. If internet is not available, show the no-internet view instead of the main layout.
     */
    private void noInternetCheck() {
        // Applies the current connectivity state right away instead of waiting for a broadcast.
        if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.noInternet).setVisibility(View.GONE);
        } else {
            // Show error.
            findViewById(R.id.mainLayout).setVisibility(View.GONE);
            findViewById(R.id.noInternet).setVisibility(View.VISIBLE);

        }
        if (internetReceiver == null)
            internetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs the same check on each connectivity broadcast while the activity is
                    // resumed.
                    if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
                        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.noInternet).setVisibility(View.GONE);
                    } else {
                        // Show error.
                        findViewById(R.id.mainLayout).setVisibility(View.GONE);
                        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);

                    }
                }
            };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration happens on every resume, which is why onPause must unregister it each time.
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
        // The receiver exists only after noInternetCheck has run in onResume.
        if (internetReceiver != null) {
            unregisterReceiver(internetReceiver);
        }
    }

    private void logAndShowSnackbar(String s) {
        // The snackbar is shown on mainLayout, and nothing happens if that view is absent from the
        // layout.
        View view = findViewById(R.id.mainLayout);
        if (view != null)
            Snackbar.make(view, s, Snackbar.LENGTH_LONG).show();
    }
    //endregion

}
