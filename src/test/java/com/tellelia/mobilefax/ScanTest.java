/*
 * Drives the camera scan screen and the full-screen page viewer under Robolectric, checking the
 * files, preferences and scroll positions they leave behind. The CameraPlayer shadow replaces the
 * camera's focus and shutter, so a test sets Picture and resets Focus before it shoots. Each test
 * starts from a fresh home activity and reaches CameraApi through openCamera, which has to replay
 * the surface callbacks itself. The viewer tests write a page, open ShowPic through the View
 * button, and then drive touches and zoom on its scroll view.
 */
package com.tellelia.mobilefax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.CameraPlayer.class)
public class ScanTest {

	/** Plays the camera: takePicture hands the JPEG callback the picture that the test made; focus requests are counted. */
	@Implements(Camera.class)
	public static class CameraPlayer extends ShadowCamera {
		/**
		 * Static and shared by every test, so each test sets it before shooting; takePicture
		 * passes these exact bytes on.
		 */
		static byte[] Picture;
		static int Focus;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			// Counting before delegating lets tests see every focus request, including the retries
			// the activity makes from its callback.
			Focus++;
			super.autoFocus(cb);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback runs, and it runs inside takePicture, so the page is saved
			// before the click or key call returns.
			jpeg.onPictureTaken(Picture, null);
		}
	}

	main Home;
	File Dir;

	@Before
	public void startHome() {
		// A fresh start per test makes the first scan land in pic_001.jpg.
		Home = PageFiles.startFresh();
		Dir = Home.getFilesDir();
	}

	/** Starts CameraApi from the Scan button and plays the surface's creation. */
	CameraApi openCamera() {
		Home.BtnScan.performClick();
		// Robolectric records started activities without launching them, so the test builds
		// CameraApi from the captured intent.
		Intent i = shadowOf(Home).getNextStartedActivity();
		CameraApi c = Robolectric.buildActivity(CameraApi.class, i).setup().get();
		SurfaceView sv = (SurfaceView) c.findViewById(R.id.surface3);
		SurfaceHolder h = sv.getHolder();
		// The fake holder never fires its own callbacks, so each one gets a created surface and a
		// 480 by 320 size change.
		for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) h).getCallbacks()) {
			cb.surfaceCreated(h);
			cb.surfaceChanged(h, 0, 480, 320);
		}
		return c;
	}

	@Test
	public void scanFocusesThenKeepsAnUprightBlackAndWhitePage() throws Exception {
		CameraApi c = openCamera();
		ShadowCamera cam = shadowOf(c.mCamera);
		Camera.Parameters p = c.mCamera.getParameters();
		// The picture size is Q2_size wide at a 4:3 ratio, with a rotation of 90 set for portrait
		// pages.
		assertEquals(main.Q2_size, p.getPictureSize().width);
		assertEquals(main.Q2_size * 3 / 4, p.getPictureSize().height);
		assertEquals("90", p.get("rotation"));
		assertTrue(cam.isPreviewing());

		// A 400 by 300 landscape shot is expected back as a 300 by 400 upright page.
		CameraPlayer.Picture = PageFiles.jpeg(400, 300);
		CameraPlayer.Focus = 0;
		c.findViewById(R.id.BtnPhoto3).performClick();
		assertEquals(1, CameraPlayer.Focus);
		// A failed focus saves nothing and makes the activity ask the camera to focus again, which
		// brings Focus to 2.
		cam.invokeAutoFocusCallback(false, c.mCamera);
		assertFalse(new File(Dir, "pic_001.jpg").exists());
		assertEquals(2, CameraPlayer.Focus);
		// A successful focus, sent through the activity's own callback, triggers the shot.
		c.mAutoFocusCallback.onAutoFocus(true, c.mCamera);

		Bitmap Page = PageFiles.read(new File(Dir, "pic_001.jpg"));
		assertEquals(300, Page.getWidth());
		assertEquals(400, Page.getHeight());
		// The page's size is stored under its file name as width x height.
		assertEquals("300x400", PreferenceManager.getDefaultSharedPreferences(c).getString("pic_001.jpg", ""));
		assertEquals(60, PageFiles.read(new File(Dir, "thumb_001.jpg")).getWidth());
		int Grey = 0, Black = 0;
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 400; y++) {
				// The low byte is the blue channel. Values up to 40 count as black, and values
				// between 40 and 215 count as grey.
				int v = Page.getPixel(x, y) & 0xff;
				if (v > 40 && v < 215)
					Grey++;
				if (v <= 40)
					Black++;
			}
		// Out of 120000 pixels, under 2400 grey and over 6000 black shows the page was reduced to
		// black and white.
		assertTrue("grey pixels: " + Grey, Grey < 300 * 400 / 50);
		assertTrue("black " + Black, Black > 300 * 400 / 20);
		assertTrue(Home.LblPages.getText().toString().startsWith("1 page, "));
		assertTrue(c.isFinishing());
	}

	@Test
	public void focusThatKeepsFailingStillTakesThePhotoOnTheThirdTry() throws Exception {
		CameraApi c = openCamera();
		CameraPlayer.Picture = PageFiles.jpeg(300, 400);
		CameraPlayer.Focus = 0;
		c.findViewById(R.id.BtnPhoto3).performClick();
		c.mAutoFocusCallback.onAutoFocus(false, c.mCamera);
		c.mAutoFocusCallback.onAutoFocus(false, c.mCamera);
		assertFalse(new File(Dir, "pic_001.jpg").exists());
		// The third failed focus still shoots, after three focus requests in all.
		c.mAutoFocusCallback.onAutoFocus(false, c.mCamera);
		assertEquals(3, CameraPlayer.Focus);
		assertTrue(new File(Dir, "pic_001.jpg").exists());
		assertTrue(c.isFinishing());
	}

	@Test
	public void spaceKeyShootsWithoutFocusOnce() throws Exception {
		CameraApi c = openCamera();
		CameraPlayer.Picture = PageFiles.jpeg(300, 400);
		// Space shoots without focusing. The second press writes no pic_002, so one camera screen
		// yields one page.
		c.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		c.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		assertEquals(400, PageFiles.read(new File(Dir, "pic_001.jpg")).getHeight());
		assertFalse(new File(Dir, "pic_002.jpg").exists());
		assertTrue(c.isFinishing());
	}

	/** A mid-grey picture: its top edge turns white under the lightest setting, black under the darkest; numbers follow LastIndex. */
	@Test
	public void whitenessSettingDecidesMidGreyAndPagesAreNumberedOn() throws Exception {
		// An existing pic_007 makes the next scans pic_008 and pic_009.
		PageFiles.write(Home, "pic_007.jpg", 60, 80);
		Home.GetPhotos();
		Bitmap bm = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff808080);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		CameraPlayer.Picture = out.toByteArray();

		PreferenceManager.getDefaultSharedPreferences(Home).edit().putString("PrefWhite", "Q0").commit();
		// Only the key code is given; the event itself is null.
		openCamera().onKeyDown(KeyEvent.KEYCODE_SPACE, null);
		assertEquals(255, PageFiles.read(new File(Dir, "pic_008.jpg")).getPixel(30, 2) & 0xff);

		PreferenceManager.getDefaultSharedPreferences(Home).edit().putString("PrefWhite", "Q4").commit();
		openCamera().onKeyDown(KeyEvent.KEYCODE_SPACE, null);
		// An 8-level tolerance allows for JPEG noise around black.
		assertEquals(0, PageFiles.read(new File(Dir, "pic_009.jpg")).getPixel(30, 2) & 0xff, 8);
	}

	/** Writes one page of w by h and opens it full screen from the View button. */
	ShowPic viewPage(int w, int h) throws Exception {
		PageFiles.write(Home, "pic_001.jpg", w, h);
		Home.GetPhotos();
		// Running the main looper lets work posted while loading the pages finish before View is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		Home.BtnView.performClick();
		Intent i = shadowOf(Home).getNextStartedActivity();
		assertEquals("pic_001.jpg", i.getStringExtra("FName"));
		ShowPic s = Robolectric.buildActivity(ShowPic.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return s;
	}

	@Test
	public void viewShowsThePageThatADragScrollsAndZoomResizes() throws Exception {
		ShowPic s = viewPage(1000, 1400);
		View Pic = s.sv.getChildAt(0);
		assertEquals(1000, Pic.getWidth());
		assertEquals(1400, Pic.getHeight());

		// Edge is the furthest horizontal scroll, the page width minus the viewport width.
		int Edge = 1000 - s.sv.getWidth();
		for (int n = 0; n < 6; n++) {
			// Each pass drags the finger 300 pixels up and left in two moves. The first pass
			// scrolls about 300, and six passes would go far past Edge.
			s.sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
			s.sv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 150, 0));
			s.sv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 0, 0));
			s.sv.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 0, 0));
			if (n == 0)
				assertEquals(300, s.sv.getScrollX(), 30);
		}
		assertEquals(Edge, s.sv.getScrollX());

		s.sv.zoomIn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// zoomIn doubles the page from 1000 to 2000 wide, and zoomOut restores both sides.
		assertEquals(2000, Pic.getWidth());
		s.sv.zoomOut();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1000, Pic.getWidth());
		assertEquals(1400, Pic.getHeight());
	}

	/** Drags the page view's contents by d pixels across and down in one move. */
	static void drag(View v, int d) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		// Moving the finger d pixels toward the origin scrolls the content forward by d; a
		// negative d scrolls back.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300 - d, 300 - d, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300 - d, 300 - d, 0));
	}

	@Test
	public void fastDragStopsAtTheEdgesAndLaterDragsStillScroll() throws Exception {
		ShowPic s = viewPage(480, 640);
		int EdgeX = 480 - s.sv.getWidth(), EdgeY = 640 - s.sv.getHeight();
		// A fast 200-pixel drag ends clamped at both edges.
		drag(s.sv, 200);
		assertEquals(EdgeX, s.sv.getScrollX());
		assertEquals(EdgeY, s.sv.getScrollY());
		// Dragging back 60 from the edge moves exactly 60, so the view still scrolls after hitting
		// an edge.
		drag(s.sv, -60);
		assertEquals(EdgeX - 60, s.sv.getScrollX());
		drag(s.sv, 150);
		assertEquals(EdgeX, s.sv.getScrollX());
		assertEquals(EdgeY, s.sv.getScrollY());
	}
}
