/* Test helper: starts main as the launcher does, and writes small real page pictures. */
package com.tellelia.mobilefax;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

class PageFiles {

	static main start() {
		main m = Robolectric.buildActivity(main.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	/** Starts main as a new process does, past the free-version notice and with no pages left from another test. */
	static main startFresh() {
		main.ShowLite = false;
		main.Photos = new String[0];
		return start();
	}

	/** Idles the main looper until done holds, for work that a thread posts back; ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Presses a button of the dialog that was shown last, and runs what it posts. */
	static void answer(int Button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(Button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap read(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** A light picture with a dark block on it, as JPEG bytes. */
	static byte[] jpeg(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(230, 230, 230));
		Paint p = new Paint();
		p.setColor(Color.rgb(20, 20, 20));
		new Canvas(bm).drawRect(w / 4, h / 4, w / 2, h / 2, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static File write(Context c, String name, int w, int h) throws Exception {
		File f = new File(c.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(w, h));
		out.close();
		return f;
	}
}
