/*
 * Shows one chat picture full screen and closes on a tap. The picture is looked up by absolute
 * path or in the chat session's folders, then decoded at a reduced size that still covers the
 * screen. The bitmap is kept in a field so that onDestroy can detach it from the view and recycle
 * it.
 */
package com.elvalia.mechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.chat.ChatSession;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.io.File;

/**
 * Shows a chat picture full screen. The extra "name" is the picture's file name in the open
 * chat's picture folder (or its image folder); a tap closes the preview.
 */
public class PreviewActivity extends Activity implements View.OnClickListener {
    private ImageView previewView;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_preview);
        previewView = (ImageView) findViewById(R.id.ivPreview);
        previewView.setOnClickListener(this);

        File file = findPicture(getIntent().getStringExtra("name"));
        if (file != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            bitmap = decode(file, dm.widthPixels, dm.heightPixels);
        }
        // A null bitmap means either no file was found or decoding failed; both cases show a toast
        // and close the preview.
        if (bitmap == null) {
            PlayeApp.instance.showToast(R.string.STR_PREVIEW_NOT_FOUND);
            finish();
            return;
        }
        previewView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        if (previewView != null) {
            previewView.setImageBitmap(null);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * An absolute path is used as given. Any other name is tried in the picture folder first, then
     * in the image folder. The result is null if the name is empty, there is no chat session, or
     * neither folder has the file.
     */
    private File findPicture(String name) {
        if (name == null || name.length() < 1) {
            return null;
        }
        File file = new File(name);
        if (file.isAbsolute()) {
            return file.exists() ? file : null;
        }
        ChatSession session = PlayeApp.instance.getChatSession();
        if (session == null) {
            return null;
        }
        String[] folders = { session.getPictureFolder(), session.getImageFolder() };
        for (String folder : folders) {
            if (folder != null) {
                file = new File(folder, name);
                if (file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    /** Decodes the file at the largest power-of-two step that still covers the screen. */
    private static Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without loading any pixels.
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // For example, a 3000x4000 image on a 720x1280 screen gets sample 2: halving gives
        // 1500x2000, which still covers the screen, but quartering gives 750x1000, whose height
        // falls short.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // The flag must be cleared here, or the second call would again return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
