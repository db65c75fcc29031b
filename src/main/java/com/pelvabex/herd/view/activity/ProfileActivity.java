/*
 * Shows and edits the signed-in user's profile: name, phone number, avatar, busy status, four
 * quick-response texts, and links to other pages. onCreate finds and wires the views through
 * initViews, then populate fills them from the App user and preferences, and onResume runs
 * populate again on each return. The busy switch and quick-response edits change the shared
 * preferences object in memory, and back or Up writes it out through savePreferences. A new avatar
 * goes from the menu item to a camera permission check, then the image picker result, then
 * background compression, then the storage upload in setPhotoURL, whose success sends the download
 * URL and display name to the app through updateNamePicture.
 */
package com.pelvabex.herd.view.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.Utils;
import com.pelvabex.herd.model.Preferences;
import com.pelvabex.herd.model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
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
 * Acts as its own AppBarLayout offset listener, which onCreate registers on the app bar.
 */
public class ProfileActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener{

    private ImageView mProfileImage;
    /**
     * Total scroll range of the app bar, read once in onCreate right after the listener is added.
     */
    private int mMaxScrollSize;
    private boolean mIsAvatarShown = true;
    /**
     * Shared preferences object taken from App by populate. The busy switch and the quick-response
     * edits write into it, and back or Up saves it; populate checks it for null before reading.
     */
    Preferences preferences;
    /**
     * Built once in onCreate and reused for every avatar upload: onActivityResult shows it and the
     * upload callback dismisses it.
     */
    ProgressDialog dialog;
    /**
     * Parallel to responses: editButtons[i] toggles the editing of responses[i], and both map to
     * index i of quickResponses.
     */
    TextView[] editButtons;
    EditText[] responses;
    ImageView nameEdit;
    EditText name;
    /**
     * The name field's original key listener, kept so the edit icon can make the field typable
     * again after focus loss has removed it.
     */
    KeyListener nameKeyListener;
    TextView number;

    TextView mStatus;
    TextView mVersion;
    TextView mFeedback;
    TextView mTutorial;
    TextView mDelete;
    TextView mPrivacy;
    TextView mAbout;
    Switch busySwitch;

    private static final int PERCENTAGE_TO_ANIMATE_AVATAR = 20;
    /**
     * Request code that onActivityResult matches to pick out the image picker's result.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 13;

    /**
     * Download URL of the last avatar uploaded from this activity, null until an upload succeeds;
     * it is sent together with displayName on both name and picture updates.
     */
    String photoURL;
    /**
     * Trimmed name set when the keyboard's done action fires on the name field; null until then.
     */
    String displayName;

     Animator revealAnimation;
     Animator unrevealAnimation;

     FloatingActionButton mFab;
     boolean profileShown=true;


     LinearLayout mContainerCustomReply;
     LinearLayout mContainerProfile;
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.appbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Styled progress dialog with a custom bounce drawable, titled and worded for the profile
        // picture upload.
        dialog= new ProgressDialog(this,R.style.RedDialog);
        dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.bounce_animation));
        dialog.setTitle(getString(R.string.profile_pic));
        dialog.setMessage(getString(R.string.uploading));

        mFab = (FloatingActionButton)findViewById(R.id.chat_button);
        mContainerCustomReply= (LinearLayout)findViewById(R.id.parentCustomReply);
        mContainerProfile= (LinearLayout)findViewById(R.id.parentProfile);


        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // profileShown is true while the profile pane is visible. Each tap swaps both
                // containers, the icon and the flag together so they stay in step.
                if(profileShown) {
                    mContainerProfile.setVisibility(View.GONE);
                    mContainerCustomReply.setVisibility(View.VISIBLE);
                    profileShown=false;
                    mFab.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, R.drawable.ic_decline));
                }
                else{
                    mContainerCustomReply.setVisibility(View.GONE);
                    mContainerProfile.setVisibility(View.VISIBLE);
                    mFab.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this, R.drawable.ic_message));
                    profileShown=true;
                }
            }
        });

        appbarLayout.addOnOffsetChangedListener(this);
        mMaxScrollSize = appbarLayout.getTotalScrollRange();
        // initViews must run before populate, since populate writes into the view fields that
        // initViews assigns.
        initViews();
        populate();

    }

    /**
     * Fills the views from App's current user and preferences and sets the name-editing listeners.
     * onCreate and onResume both call it; each setter replaces the earlier listener, so repeated
     * calls do not stack handlers.
     */
    public void populate() {
        User user = App.gu();
        preferences = App.gif().getPreferences();

        // Starts as a bare label. If the package lookup throws, the empty catch leaves just that
        // label, with no version and no flashmoji framing. For versionName 1.2 and versionCode 5
        // it becomes " Flash v1.2 (5) " with a flashmoji on each side.
        String vText =" Flash ";
        try{
            PackageManager m = getPackageManager();
            PackageInfo pi = m.getPackageInfo(getPackageName(), 0);
            vText += "v"+pi.versionName+" ("+pi.versionCode+") ";
            vText=getResources().getString(R.string.flashmoji)+vText+getResources().getString(R.string.flashmoji);
        }
        catch (Exception e){

        }

        int heart=10084;
        // Character.toChars turns the code point into one char, or into a surrogate pair for code
        // points beyond the basic plane, before it goes into the String.
        vText += "\nMade with "+new String(Character.toChars(heart))+" in Windows.";

        mVersion.setText(vText);
        if(preferences!=null) {
            // Entry i of the stored list goes into responses[i], so the list must hold no more
            // than the four fields.
            for (int i = 0; i < preferences.quickResponses.size(); i++) {
                this.responses[i].setText(preferences.quickResponses.get(i));
            }
        }
        // The switch reads as available: it is checked only when preferences exist and busy is
        // false, and the status text is chosen from the same test.
        this.busySwitch.setChecked(preferences!=null&&!preferences.busy);
        if(preferences!=null&&preferences.busy)
            mStatus.setText(R.string.busy);
        else
            mStatus.setText(R.string.Online);
        number.setText(user.phone);
        // When the user has no stored name, the first element of the pair that getNamePic returns
        // for the phone number is shown instead.
        this.name.setText(user.name==null? App.gif().getNamePic(user.phone).first :user.name);
        Utils.lazyLoadImage(mProfileImage,R.drawable.user,this,user.avatarUri,true);

        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Puts back the key listener that focus loss removed, then focuses the field,
                    // shows the cursor and forces the keyboard open.
                    name.setKeyListener(nameKeyListener);
                    name.setEnabled(true);
                    name.setFocusable(true);
                    name.requestFocus();
                    name.setCursorVisible(true);
                    // Places the cursor after the last character; for the text "Sam" the selection
                    // goes to index 3.
                    name.setSelection(name.getText().length());
                    InputMethodManager imager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imager.showSoftInput(name, InputMethodManager.SHOW_FORCED);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });

        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imager = (InputMethodManager)ProfileActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                    // Removing the key listener stops typing into the field once focus has left
                    // it, until the edit icon gives it back.
                    name.setKeyListener(null);
                }
            }
        });

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action saves: the trimmed text becomes displayName and is sent
                // with photoURL, which is still null if no avatar was uploaded here. Returning
                // false leaves the action unconsumed, so the default handling for it still runs.
                if(actionId ==EditorInfo.IME_ACTION_DONE) {
                    setDisplayName(name.getText().toString().trim());
                    App.gif().updateNamePicture(photoURL,displayName);
                }
                    return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Preferences are saved to storage here and on the toolbar's Up path, which calls finish()
        // directly and does not pass through this method.
        App.gif().savePreferences(preferences);
    }

    /**
     * Looks up every view, caches the name field's key listener before anything can remove it, and
     * attaches the click and check listeners.
     */
    public void initViews() {
        mProfileImage = (ImageView) findViewById(R.id.profile_bg);
        name = (EditText) findViewById(R.id.etName);
        nameKeyListener = name.getKeyListener();
        nameEdit = (ImageView) findViewById(R.id.imgEdit);
        number = (TextView) findViewById(R.id.number);
        busySwitch = (Switch) findViewById(R.id.switchBusy);
        mStatus = (TextView) findViewById(R.id.txtStatus);
        mAbout = (TextView) findViewById(R.id.txtAbout);
        mFeedback = (TextView) findViewById(R.id.txtFeedback);
        mPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        mDelete = (TextView) findViewById(R.id.txtDelete);
        mTutorial = (TextView) findViewById(R.id.txtTutorial);
        mVersion = (TextView) findViewById(R.id.txtVersion);

        this.busySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means available, so preferences.busy takes the opposite value, and the
                // status text follows the new state.
                preferences.busy=!isChecked;
                if(isChecked)
                    mStatus.setText(R.string.Online);
                else
                    mStatus.setText(R.string.busy);
            }
        });

        // Four slots each; the shared index ties button i to field i, and edit uses the same index
        // for the quickResponses entry.
        responses = new EditText[4];
        editButtons = new TextView[4];


        responses[0] = (EditText) findViewById(R.id.et1);
        responses[1] = (EditText) findViewById(R.id.et2);
        responses[2] = (EditText) findViewById(R.id.et3);
        responses[3] = (EditText) findViewById(R.id.et4);

        editButtons[0] = (TextView) findViewById(R.id.tv1);
        editButtons[1] = (TextView) findViewById(R.id.tv2);
        editButtons[2] = (TextView) findViewById(R.id.tv3);
        editButtons[3] = (TextView) findViewById(R.id.tv4);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finds the position of the tapped button by comparing view ids and passes edit
                // the field at that same position.
                for(int i=0;i<editButtons.length;i++){
                    if(editButtons[i].getId() == v.getId())
                        edit(v,responses[i]);
                }
            }
        };

        for(int i =0;i<responses.length;i++)
            editButtons[i].setOnClickListener(onClickListener);

        // Swallows clicks without doing anything
        View.OnClickListener disable = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };

        mProfileImage.setOnClickListener(disable);
        findViewById(R.id.nameNumberlayout).setOnClickListener(disable);
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = "https://app.example/privacy/";
                    // Opens the privacy page in whatever app handles a view intent; any exception
                    // from starting it is only printed, and no message is shown.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ProfileActivity.this, OnboardingActivity.class);
                startActivity(i);
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back through the callback: a long toast reports either outcome,
                // and the activity closes only when deletion succeeded.
                App.gif().deleteAccount(new BackendAPI.Callback<Boolean>() {
                    @Override
                    public void done(Boolean deleted) {
                        Toast.makeText(ProfileActivity.this, deleted ? R.string.account_deleted : R.string.account_delete_fail, Toast.LENGTH_LONG).show();
                        if (deleted)
                            finish();
                    }
                });
            }
        });
        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ProfileActivity.this, CreditsActivity.class);
                startActivity(i);
            }
        });
        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mail intent whose body ends with the current version text from mVersion, so each
                // feedback mail carries the version that the screen shows.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@app.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_sub));
                i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.feedback_body)+"\n\n"+mVersion.getText().toString());
                try {
                    // A chooser lets the user pick the mail app; if nothing can take the intent,
                    // the ActivityNotFoundException leads to a short toast instead of a crash.
                    startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ProfileActivity.this, R.string.nomail_clients, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registered in onCreate but has an empty body, so scrolling the app bar triggers no change
     * here.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }

    /**
     * The button label doubles as the state. If it reads the edit string, the field is unlocked.
     * Otherwise the field is locked and its text is stored in the matching quickResponses slot.
     * That change stays in memory until back or Up saves it.
     */
    private void edit(View v,EditText et) {

        // The label is trimmed before the comparison, so a label with spaces around the edit
        // string still counts as edit.
        if(((TextView)v).getText().toString().trim().equals(getString(R.string.edit))) {
            et.setEnabled(true);
            ((TextView)v).setText(R.string.save);
        }
        else {
            et.setEnabled(false);
            ((TextView) v).setText(R.string.edit);
            // Finds the slot by view id again and writes responses[i]'s text into quickResponses
            // at i. List.set replaces an existing entry and adds none, so the list must already
            // hold an entry at that index.
            for(int i=0;i<editButtons.length;i++){
                if(editButtons[i].getId() == v.getId())
                    preferences.quickResponses.set(i,responses[i].getText().toString());
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the views each time the activity comes to the front, for example after the
        // tutorial or credits screen closes.
        populate();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its size in pixels.
     * getIdentifier returns 0 when no such resource exists, and then the result stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setDisplayName(String name){
        this.displayName=name;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // editPick starts the avatar flow, and home saves the preferences and then finishes. Any
        // other id goes to the superclass, whose result is returned in place of true.
        switch(id) {
            case R.id.editPick :
                getImages();
                break;
            case android.R.id.home :
                App.gif().savePreferences(preferences);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void getImages(){
        // TedPermission checks the camera permission first. Only when it is granted does the
        // picker open, with its camera option and mode 1, reporting back under
        // INTENT_REQUEST_GET_IMAGES.
        new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(ProfileActivity.this, ImagePickerActivity.class);
                        intent.putExtra("showCamera", true);
                        intent.putExtra("mode", 1);
                        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);

                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        // On denial an indefinite snackbar is attached to the first child of the
                        // content root, so it stays until dismissed.
                        Snackbar.make((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.no_camera_access, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    }
                })
                .setDeniedMessage(R.string.CAMERA_PERMISSION_MANUAL)
                .setPermissions(android.Manifest.permission.CAMERA)
                .check();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful picker result that carries data goes further; other request codes,
        // cancels and null intents end after the superclass call.
        if (requestCode == INTENT_REQUEST_GET_IMAGES ) {
            if (resultCode == RESULT_OK && intent != null) {
                if (resultCode == RESULT_OK) {
                    final ArrayList<Image> images = intent.getParcelableArrayListExtra("selectedImages");
                    // The dialog is shown on the UI thread before the work moves to a background
                    // thread through Needle.
                    dialog.show();
                    Needle.onBackgroundThread()
                            .execute(new UiRelatedTask<String>() {
                                @Override
                                protected String doWork() {
                                    // Uses only the first selected image, so the list must not be
                                    // empty. Compression runs here, off the UI thread, and writes
                                    // a new file whose path is returned.
                                    File actualImage = new File(images.get(0).getPath());
                                    File compressedImageFile = Compressor.getDefault(ProfileActivity.this)
                                            .compressToFile(actualImage);
                                    String imagePath =compressedImageFile.getAbsolutePath();

                                    // The upload starts from the background thread and returns at
                                    // once. The dialog is dismissed later in the upload callback,
                                    // on success and failure alike.
                                    setPhotoURL(Uri.parse("file://"+imagePath), new BackendAPI.Callback<Boolean>() {
                                        @Override
                                        public void done(Boolean result) {

                                            dialog.dismiss();
                                        }
                                    });

                                    return imagePath;
                                }

                                @Override
                                protected void thenDoUiRelatedWork(String imagePath) {
                                    // Runs on the UI thread after doWork returns and shows the
                                    // local compressed file at once, before the upload has
                                    // finished.
                                    mProfileImage.setImageURI(Uri.parse(imagePath));
                                    mProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            });
                }
            }
        }
    }
    /**
     * Uploads the file to profilePictures/<phone> in Firebase Storage, so each new upload for the
     * same phone replaces the object at that path. A success with a snapshot stores the download
     * URL in photoURL, sends it with displayName through updateNamePicture and reports true; a
     * null snapshot or a failure reports false.
     */
    public void setPhotoURL(Uri uri, final BackendAPI.Callback<Boolean> callback){
        StorageReference storageRef= App.gif().fStorage.getReference("profilePictures").
                child(App.gu().phone);
        storageRef.putFile(uri).
                addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        if (taskSnapshot==null) {
                            Log.e("ProfilePicture", getString(R.string.upload_fail));
                            callback.done(false);
                        }
                        else{
                            photoURL = taskSnapshot.getDownloadUrl().toString();
                            App.gif().updateNamePicture(photoURL,displayName);
                            Log.d("ProfilePicture", getString(R.string.uploaded));
                            callback.done(true);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("ProfilePicture", "Upload failed!");
                callback.done(false);
            }
        });

    }
}
