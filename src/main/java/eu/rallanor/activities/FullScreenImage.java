/*
 * Shows one image full screen and closes when it is tapped. The image_hash extra is checked once
 * the views are ready and again on each onResume. When it is null or empty the activity finishes;
 * otherwise the image is loaded through FileManager into the view and its progress bar, or handed
 * to Picasso.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.common.base.Strings;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import eu.rallanor.R;
import eu.rallanor.managers.FileManager;
import eu.rallanor.utils.FileLoader;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.fullscreen_image)
public class FullScreenImage extends Activity {

    @Extra("image_hash")
    String hash;

    @ViewById(R.id.fullScreen)
    ImageView image;

    @ViewById(R.id.fullScreen_progress)
    ProgressBar progress;

    @Bean
    FileManager mFileManager;

    @Click(R.id.fullScreen)
    void doFinish() {
        finish();
    }

    @AfterViews
    void init() {
        // A missing or empty hash ends the activity before anything is loaded.
        if (Strings.isNullOrEmpty(this.hash)) {
            this.finish();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        if (Strings.isNullOrEmpty(this.hash)) {
            this.finish();
        } else {
            File file = new File(this.hash);

            // remote images are fetched through the file manager, local files and content URIs via Picasso
            if ((!file.exists()) && (!this.hash.startsWith("content://"))) {
                mFileManager.load(FileLoader.makeDownloadUrl(this.hash), image, progress);
            } else {
                // NO_CACHE skips Picasso's memory-cache lookup, so each resume decodes the file or
                // URI again.
                Picasso.with(this).load(file.exists() ? Uri.fromFile(file) : Uri.parse(this.hash)).memoryPolicy(MemoryPolicy.NO_CACHE).into(this.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The bar is hidden only on success, and only when binding found it.
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

}
