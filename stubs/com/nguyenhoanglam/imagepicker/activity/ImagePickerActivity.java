// Stand-in for the ImagePicker library (not served): a screen (views built in code) listing the
// images MediaStore holds; a tap on one finishes with RESULT_OK and the extra "selectedImages",
// an ArrayList holding that Image. Only single picking is offered, which is what the callers
// ask for ("mode" 1); the "showCamera" and "limit" extras are accepted and not used.
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.ArrayList;

public class ImagePickerActivity extends Activity {

    public static final String INTENT_EXTRA_SELECTED_IMAGES = "selectedImages";

    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select an image");

        FrameLayout root = new FrameLayout(this);
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText("No images");
        empty.setGravity(Gravity.CENTER);
        root.addView(listView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(empty);
        setContentView(root);

        final ArrayList<Image> images = loadImages();
        listView.setAdapter(new ArrayAdapter<Image>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row shows only the image's name and path as text, whereas the library shows
                // image thumbnails in a grid.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                Image image = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(image.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(image.getPath());
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Image> selected = new ArrayList<>();
                selected.add(images.get(position));
                Intent data = new Intent();
                data.putParcelableArrayListExtra(INTENT_EXTRA_SELECTED_IMAGES, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /** The images of MediaStore, newest first. */
    private ArrayList<Image> loadImages() {
        ArrayList<Image> images = new ArrayList<>();
        Cursor cursor;
        try {
            // Storage permission is never requested here, so without it the list stays empty,
            // whereas the library asks for the permission at runtime before loading.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    null, null, MediaStore.Images.Media._ID + " DESC");
        } catch (SecurityException e) {
            // No read access to the media: nothing to list.
            return images;
        }
        if (cursor == null) {
            return images;
        }
        try {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                String name = cursor.getString(nameColumn);
                if (path == null) {
                    path = "";
                }
                if (name == null) {
                    name = path.substring(path.lastIndexOf('/') + 1);
                }
                images.add(new Image(cursor.getLong(idColumn), name, path));
            }
        } finally {
            cursor.close();
        }
        return images;
    }
}
