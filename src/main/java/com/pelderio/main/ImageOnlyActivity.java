/*
 * Shows one remote image full screen in a zoomable TouchImageView and closes when the back arrow
 * or the back key is pressed. The image is loaded with Glide from urlprefix plus the "image_path"
 * extra. The "content_id" extra only decides whether to load: an empty id shows a short toast
 * instead.
 */
package com.pelderio.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelderio.helper.TouchImageView;

public class ImageOnlyActivity extends Activity {
    private String contentId, imagePath;
    TouchImageView touchImageView;
    ImageView goBackButton;
    public static String urlprefix="https://media.voxly.example/";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes ahead of the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_only);
        Bundle extras = getIntent().getExtras();
        touchImageView =(TouchImageView)findViewById(R.id.imageView);



        contentId = extras.getString("content_id");
        Log.i("iamge selected!",contentId);

        imagePath = extras.getString("image_path");



        // ALL keeps both the downloaded data and the decoded image on disk, so reopening the same
        // image does not download it again.
        BaseRequestOptions<?> options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        if(contentId.isEmpty()){
            Toast.makeText(this, "No image",Toast.LENGTH_SHORT).show();
        } else {
            // The prefix and image_path are joined with no separator. The prefix already ends in a
            // slash, so a relative path such as "a/b.jpg" is appended right after it.
            Glide.with(this).load(urlprefix+imagePath).placeholder(R.drawable.loading).apply(options).into(touchImageView);
        }

        goBackButton = (ImageView)findViewById(R.id.goBack);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }
}
