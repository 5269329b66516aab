/*
 * Fills the detail layout from the launching intent: the name extra becomes the title text and
 * Glide loads the img extra into the poster view.
 */
package com.renvavia.tool;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Detail screen of one video, opened from a list row with the extras name, img and url. Its poster
 * card carries the transition name 共享元素 that the row's poster card shares.
 */
public class YsxqActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ysxq_activity);
		ImageView imageview1 = findViewById(R.id.imageview1);
		TextView textview1 = findViewById(R.id.textview1);
		// A missing extra gives null here, and setText(null) shows an empty text rather than
		// throwing.
		textview1.setText(getIntent().getStringExtra("name"));
		// Glide loads in the background and binds the request to this activity's lifecycle, so the
		// load is dropped when the activity is destroyed.
		Glide.with(this).load(getIntent().getStringExtra("img")).into(imageview1);
	}
}
