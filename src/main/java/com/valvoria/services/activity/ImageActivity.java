/*
 * Shows one server image full-screen in a zoomable TouchImageView, building its URL from the "img"
 * extra appended to Config.url_img; the back icon closes the screen.
 */
package com.valvoria.services.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.valvoria.services.R;
import com.valvoria.services.config.Config;
import com.valvoria.services.utils.TouchImageView;
import com.bumptech.glide.Glide;

public class ImageActivity extends AppCompatActivity {

    private ImageView back;
    private ImageView image;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imgurl = getIntent().getStringExtra("img");
        setContentView(R.layout.image_activity);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        image = (TouchImageView) findViewById(R.id.img);
        // Glide shows a half-size thumbnail until the full image arrives.
        Glide.with(this).load(Config.url_img + imgurl).thumbnail(0.5f).into(image);
    }
}
