/*
 * The start: runs the app in its host, Robolectric, as Android starts the launcher activity, and
 * prints what the home screen shows; a screenshot goes to target/home.png. Run it with
 * mvn -q test -Dtest=StartApp (the plain test run leaves it out). It asserts nothing.
 */
package com.tellelia.mobilefax;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		main m = Robolectric.buildActivity(main.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		System.out.println("Title:   " + m.getTitle());
		System.out.println("Pages:   " + m.LblPages.getText());
		String Enabled = "";
		for (Button b : new Button[] { m.BtnScan, m.BtnView, m.BtnDel1, m.BtnDelAll, m.BtnRotate, m.BtnMakePDF, m.BtnPDFs })
			if (b.isEnabled())
				Enabled += b.getText() + " ";
		System.out.println("Enabled: " + Enabled);
		Intent next = shadowOf(m).getNextStartedActivity();
		System.out.println("Started: " + (next == null ? "nothing" : next.getComponent().getClassName()));

		View v = m.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		FileOutputStream out = new FileOutputStream("target/home.png");
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/home.png");
	}
}
