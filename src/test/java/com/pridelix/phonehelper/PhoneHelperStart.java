package com.pridelix.phonehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.pridelix.server.MakerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does the host's part only — Wi-Fi with an SSID, two boxes on it, the maker's
 * server stand-in on 127.0.0.1 — then launches the app as the launcher does, prints the header title
 * and saves each screen as a PNG under target/screens/. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHelperStart {

	@Test
	public void start() throws IOException {
		Host.reset();
		MakerServer server = MakerServer.start(18765, new File("target/server-store"));
		Activity loading = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		save(loading, "1-loading.png");
		Host.advance(2000);
		Intent next = shadowOf(loading).getNextStartedActivity();
		Activity tabs = Robolectric.buildActivity(TabsActivity.class, next).setup().get();
		Host.runFor(1000);
		System.out.println("header title: " + ((TextView) tabs.findViewById(R.id.title_tv)).getText());
		save(tabs, "2-main.png");
		server.stop();
	}

	private static void save(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/screens/" + name);
	}
}
