/*
 * Puts a new list fragment into the window's content container on first creation and leaves later
 * restores to the fragment manager.
 */
package com.renvavia.tool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvavia.tool.fragment.Mhys2Fragment;

/**
 * The launcher: shows Mhys2Fragment as the whole screen.
 */
public class MainActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity is being recreated and the fragment manager has
		// already restored the fragment, so replacing it again would throw away that fragment's
		// state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, Mhys2Fragment.newInstance()).commit();
		}
	}
}
