/*
 * Lets the user change their display name and profile picture, reading the current user through
 * App.gu() and saving through App.gif(). onCreate builds the upload dialog and wires the toolbar,
 * name field and picture, then populate fills the name after a delay and lazy-loads the avatar.
 * Tapping the picture checks the camera permission and opens the image picker; onActivityResult
 * compresses the first picked image on a background thread, uploads it through setPhotoURL and
 * shows the local copy. The displayName and photoURL fields carry the results to onBackPressed,
 * which saves both and closes the screen.
 */
package com.pelvabex.herd.view.activity;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.Utils;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Screen for editing the user's display name and profile picture. Edits are saved when leaving
 * through back or the toolbar's up arrow; a picture still uploading then is saved when it is up.
 */
public class ProfileEditActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // or requestFeature throws. This enables activity transitions on API 21 and up, so
        // finishAfterTransition in onBackPressed can play the exit transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_edit);

        // Created once and reused: onActivityResult shows it when an upload starts, and the upload
        // callback dismisses it whether the upload succeeded or failed.
        dialog = new ProgressDialog(this, R.style.RedDialog);
        dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.bounce_animation));
        dialog.setTitle(getString(R.string.profile_pic));
        dialog.setMessage(getString(R.string.uploading));

        mProfileImage = (ImageView) findViewById(R.id.profile_image);
        mBottomLayout = (RelativeLayout) findViewById(R.id.bottomEdit);
        mName = (EditText) findViewById(R.id.etName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is routed through onBackPressed so that leaving this way saves the name and
        // picture exactly as the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A tap turns the field into an editable one and puts the cursor at the end; for the name
        // "Ann" the selection is set to 3.
        mName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mName.setEnabled(true);
                mName.setFocusable(true);
                mName.requestFocus();
                mName.setCursorVisible(true);
                mName.setSelection(mName.getText().length());
            }
        });

        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImages();
            }
        });
        populate();
    }

    public void populate() {
        // The user read here is used only for the avatar, and it may be null; the delayed name
        // fill reads the user again when it runs.
        final User user = App.gu();
        preferences = App.gif().getPreferences();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The name is filled 200 ms after populate runs, from the user as loaded by then;
                // without one the field stays as it is. When the user has no name, it falls back
                // to the first value from getNamePic for the phone number.
                User loaded = App.gu();
                if (loaded == null) return;
                mName.setText(loaded.name == null ? App.gif().getNamePic(loaded.phone).first : loaded.name);
                mName.setCursorVisible(false);
            }
        }, 200);

        // With no user the URI is null instead of dereferencing a missing user.
        String uri = (user == null)? null : user.avatarUri;
        Utils.lazyLoadImage(mProfileImage, R.drawable.user, this, uri, true);
    }

    /**
     * The save point for the name. The trimmed name is sent together with photoURL, which stays
     * null until an upload has succeeded during this activity's life; an upload that succeeds
     * after this saves its picture itself.
     */
    @Override
    public void onBackPressed() {
        // Trimming means "  Ann " is saved as "Ann", and a name of only spaces is saved as the
        // empty string.
        setDisplayName(mName.getText().toString().trim());
        App.gif().updateNamePicture(photoURL, displayName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition();
        else finish();
    }

    /**
     * Reveals the view with a circle that grows from radius 0 to the larger of its width and
     * height over 1000 ms; a 200 by 120 view ends at radius 200. The animation is posted to the
     * view's queue and the view is made visible just before it starts.
     */
    private void show(final View view) {
        final int cx = (view.getLeft() + view.getRight()) / 2;
        final int cy = (view.getTop() + view.getBottom()) / 2;

        final int finalRadius = Math.max(view.getWidth(), view.getHeight());
        view.post(new Runnable() {
            @Override
            public void run() {
                Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                anim.setDuration(1000);
                view.setVisibility(View.VISIBLE);
                anim.start();
            }
        });
    }

  /**
   * Request code that lets onActivityResult recognise the picker's result as the answer to
   * getImages.
   */
  private static final int INTENT_REQUEST_GET_IMAGES = 13;
    private ImageView mProfileImage;

    /**
     * The picker is opened with its camera option on, so it starts only once the CAMERA permission
     * is granted; a denial shows an indefinite snackbar instead.
     */
    private void getImages() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(ProfileEditActivity.this, ImagePickerActivity.class);
                intent.putExtra("showCamera", true);
                intent.putExtra("mode", 1);
                startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // The snackbar is anchored to the first child of the content frame, the root view
                // inflated from activity_profile_edit.
                Snackbar snackbar = Snackbar
                        .make((ViewGroup) (((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)), R.string.no_camera_access, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                snackbar.show();
            }

        };

        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.CAMERA_PERMISSION_MANUAL)
                .setPermissions(android.Manifest.permission.CAMERA)
                .check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go on only for this request code, with RESULT_OK and a data intent; a cancelled
        // picker changes nothing.
        if (requestCode == INTENT_REQUEST_GET_IMAGES && resultCode == RESULT_OK && data != null) {
            if (resultCode == RESULT_OK) {
                // Only the first image, images.get(0), is used, so the list must hold at least one
                // entry.
                final ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
                dialog.show();
                // Compression and the file work run on a Needle background thread. The path that
                // doWork returns is handed to thenDoUiRelatedWork on the UI thread, where the view
                // may be touched.
                Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {

                    @Override
                    protected String doWork() {
                        // Compress the picked image, then upload it as the profile picture
                        File compressedImageFile = Compressor.getDefault(ProfileEditActivity.this)
                                .compressToFile(new File(images.get(0).getPath()));
                                // The upload runs asynchronously and doWork does not wait for it,
                                // so the preview shows the compressed local file before the upload
                                // ends. The callback only closes the dialog, whatever the result.
                                setPhotoURL(Uri.parse("file://"
                                        +compressedImageFile.getAbsolutePath()), new BackendAPI.Callback<Boolean>() {
                                    @Override
                                    public void done(Boolean result) {
                                        dialog.dismiss();
                                    }
                                });
                        return compressedImageFile.getAbsolutePath();
                    }


                    @Override
                    protected void thenDoUiRelatedWork(String filePath) {
                        // Shows the compressed local file as the new picture, cropped to fill the
                        // view.
                        mProfileImage.setImageURI(Uri.parse(filePath));
                        mProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
            }
        }
    }
    RelativeLayout mBottomLayout;
    EditText mName;
    ProgressDialog dialog;
    Preferences preferences;

    /**
     * The values onBackPressed sends: displayName is set there from the field, and photoURL only
     * by a successful upload.
     */
    String displayName;
    String photoURL;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Uploads the file at uri to profilePictures/<phone of the current user>, so each user has one
     * stored picture, and a new upload goes to the same path. App.gu() must not be null here. The
     * callback gets true after the download URL is stored in photoURL, and false on a null
     * snapshot or a failed upload.
     */
    public void setPhotoURL(Uri uri, final BackendAPI.Callback<Boolean> callback) {
        App.gif().fStorage.getReference("profilePictures").child(App.gu().phone).putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                if (taskSnapshot == null) {
                    Log.e("ProfilePicture", getString(R.string.upload_fail));
                    callback.done(false);
                } else {
                    // onBackPressed later saves this download URL with the name. If the screen
                    // was already left, it is saved here.
                    photoURL = taskSnapshot.getDownloadUrl().toString();
                    // The name passed is null because onBackPressed has already sent the trimmed
                    // name.
                    if (isFinishing()) App.gif().updateNamePicture(photoURL, null);
                    Log.d("ProfilePicture", getString(R.string.uploaded));
                    callback.done(true);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e("ProfilePicture", "Upload failed!");
                callback.done(false);
            }
        });
    }

}
