/*
 * Drives the real launcher through one scripted session and only prints, asserting nothing, so a
 * broken screen shows up in the output rather than as a failure. Every step acts on the shared
 * activity field and then calls show(). show() pumps the main looper and real time so that replies
 * from OkHttp's threads can land before the chips and rows are read.
 */
package com.renvavia.tool;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric against the site that the HTTP proxy properties point at (the
 * stand-in of stubs/site), prints what the screen shows after the first page, a load-more, each
 * chip and a refresh, and draws the first page into target/start.png. Not part of the test run:
 * mvn -B test -Dtest=Start -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	
	private static final int[] CHIPS = {R.id.chip1, R.id.chip2, R.id.chip3, R.id.chip4, R.id.chip5, R.id.chip6};
	private MainActivity activity;
	
	@Test
	public void start() throws Exception {
		// setup() runs create, start, resume and visible, so the fragment is attached and the
		// window is measured before the first wait.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("first page");
		View screen = activity.getWindow().getDecorView();
		// The decor view has a size only because setup() laid it out; a zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target/
		// does not exist there.
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		SmartRefreshLayout srl = activity.findViewById(R.id.srl);
		// autoLoadMore and autoRefresh run the same listeners a user's drag would, so the app's
		// own load-more and refresh code is exercised.
		srl.autoLoadMore();
		show("load more");
		for (int id : CHIPS) {
			Chip chip = activity.findViewById(id);
			chip.performClick();
			show("chip " + chip.getText());
		}
		srl.autoRefresh();
		show("refresh");
	}
	
	/** Lets requests, posters and animations finish, then prints the chips and the rows' names. */
	private void show(String step) throws InterruptedException {
		// Fixed 100 rounds of 50 ms looper time and 20 ms real sleep, about two seconds of real
		// time per step. The sleep lets the background threads deliver their results, and the idle
		// runs what they posted and moves the animation clocks forward.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		StringBuilder line = new StringBuilder(step).append(": chips");
		for (int id : CHIPS) {
			line.append(' ').append(((Chip) activity.findViewById(id)).getText());
		}
		RecyclerView rv = activity.findViewById(R.id.rv);
		line.append(" | rows");
		// Rows the RecyclerView has not bound have no holder and print as off screen; with no
		// adapter set, no rows are printed at all.
		for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(i);
			line.append(' ').append(row == null ? "(off screen)" : ((TextView) row.itemView.findViewById(R.id.textview1)).getText());
		}
		System.out.println(line);
	}
}
