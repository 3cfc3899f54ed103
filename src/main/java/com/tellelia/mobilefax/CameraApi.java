/*
 * Runs a full-screen landscape camera screen that takes one photo, turns it into high-contrast
 * grayscale, and saves it with a thumbnail in the app's files directory before closing. The
 * surface callbacks own the camera: surfaceCreated opens it, surfaceChanged sets preview size,
 * picture size, rotation and white balance and starts the preview, and surfaceDestroyed releases
 * it and sets mCamera to null. A click starts autofocus, whose callback retries until success or a
 * third failure and then calls TakePhoto. The picture callback decodes, filters, may rotate,
 * writes the image, its size entry and a thumbnail, refreshes main.me, and always ends with
 * finish. RotateImage is a static helper that rotates a saved file in place.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class CameraApi extends Activity implements SurfaceHolder.Callback {
	
	/**
	 * Pads the picture index to three digits, e.g. 7 becomes "007", giving names such as
	 * pic_007.jpg that FilterPic's three-digit pattern matches; an index of 1000 or more gives
	 * four digits.
	 */
	DecimalFormat d3 = new DecimalFormat("000");
	
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	Camera mCamera;
	/**
	 * Tells surfaceChanged whether a preview must be stopped before the camera is reconfigured.
	 */
	boolean mPreviewRunning = false;
	private ImageButton button;
	
	ImageView lblProcess;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature has to run before setContentView, so the window is set up first.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.camera3);
		
		mSurfaceView = (SurfaceView) findViewById(R.id.surface3);
		
		button = (ImageButton) findViewById(R.id.BtnPhoto3);

		lblProcess = (ImageView) this.findViewById(R.id.ivProcess);
		lblProcess.setVisibility(View.GONE);

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push buffers are what the camera preview needs on older Android releases; newer ones
		// ignore this type.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isDroid=false;
				// Disabling the button stops a second capture from starting while autofocus runs,
				// and resetting FocusFails gives each click a fresh count of three tries.
				button.setEnabled(false);
				FocusFails = 0;
				
				if (isDroid) {
					TakePhoto();
				}
				else {
					// The photo is taken once focus succeeds, or anyway after three failed tries.
					mCamera.autoFocus(mAutoFocusCallback);
				}
			}
		});
		
	}

	/**
	 * Only a JPEG callback is passed, with no shutter or raw callback; lblProcess replaces the
	 * button until the activity finishes. If takePicture throws, only a toast is shown.
	 */
	void TakePhoto() {
		lblProcess.setVisibility(View.VISIBLE);
		button.setVisibility(View.INVISIBLE);
		button.invalidate();
		try {
			mCamera.takePicture(null, null, mPictureCallback);
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast t = Toast.makeText(getApplicationContext(), "Problem: " + e.getMessage() + " - please change the scan quality.", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Alternates 10 ms sleeps with System.gc requests, about 30 ms in all, before large bitmap
	 * work; an interrupted sleep is only printed.
	 */
	static void garbage() {
		try {
			Thread.sleep(10);
			System.gc();
			Thread.sleep(10);
			System.gc();
			Thread.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back keeps its default behaviour, which closes this screen.
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			// This calls the camera directly without autofocus, and only once: it disables the
			// button as a click does.
			if (button.isEnabled()) {
				button.setEnabled(false);
				mCamera.takePicture(null, null, mPictureCallback);
			}
			return true;
		} else {
			// Returning false lets the system handle every other key.
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// PrefQual picks the target picture height (Q1, Q2 or Q3, default Q2); PrefNoRotate forces
		// a portrait picture size further down.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String PrefQual = prefs.getString("PrefQual", "Q2");
		boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
		
		Log.v("QUAL", PrefQual);

		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		Camera.Parameters p = mCamera.getParameters();

		// The surface size may not be a size the camera supports; the error is only printed so the
		// preview still starts with the camera's own size.
		try {
			p.setPreviewSize(w, h);
			mCamera.setParameters(p);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Parameters are read again after each setParameters so later changes build on what the
		// camera actually accepted.
		p = mCamera.getParameters();
		// This is the camera's picture size before it is changed here; its shape decides the
		// orientation at the setPictureSize step.
		Camera.Size s = p.getPictureSize();
		Log.v("Size1", s.width + "x" + s.height);

		int PicWidth;
		int PicHeight = main.Q2_size;
		if (PrefQual.equals("Q3"))
			PicHeight = main.Q3_size;
		if (PrefQual.equals("Q1"))
			PicHeight = main.Q1_size;

		// Width is three quarters of the height, e.g. a height of 1600 gives 1200.
		PicWidth = (int) (PicHeight * 0.75);

		Log.v("PicWidth", "" + PicWidth);
		Log.v("w_h", w + "_" + h);

		// The rotation parameter is set only when a rotate setting asks for it.
		boolean doRotate = false;
		if (main.me.AlwaysRotate) {
			doRotate = true;
		}
		else {
			if (main.me.AutoRotate && w > h) {
				doRotate = true;
			}
		}
		if (doRotate) {
			// Asks the camera to turn the JPEG it produces by 90 degrees.
			p.set("rotation", 90);
			Log.v("Rotate", "YES");
			try {
				mCamera.setParameters(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
			p = mCamera.getParameters();
		}

		Log.v("NaturalPic", s.width + "x" + s.height);
		try {
			// A portrait natural size or PrefNoRotate puts the short side first, e.g. 1200x1600;
			// otherwise the long side comes first, giving 1600x1200.
			if (s.width < s.height || oldstyle )
				p.setPictureSize(Math.min(PicWidth, PicHeight), Math.max(PicHeight, PicWidth));
			else
				p.setPictureSize(Math.max(PicWidth, PicHeight), Math.min(PicHeight, PicWidth));
			mCamera.setParameters(p);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
		p = mCamera.getParameters();
		
		try {
			// A camera without this setting just throws, and the error is ignored.
			p.set("whitebalance", "auto");
			mCamera.setParameters(p);
		} catch (Exception e) {
		}
		
		p = mCamera.getParameters();
		
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		 // The preview display is attached first because the preview has nowhere to draw without
		 // it.
		 mCamera.startPreview();
		
		// One focus pass with no callback, so the preview settles without taking a picture.
		mCamera.autoFocus(null); 
		
		mPreviewRunning = true;
	}

	/**
	 * Failed autofocus attempts for the current click; onClick sets it back to 0.
	 */
	int FocusFails;

	AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera c) {
		  // Trace: failures raise the count to 1 and 2 and each retries; the third failure makes
		  // it 3 and the photo is taken anyway. A success takes it at once.
		  if (success || ++FocusFails >= 3) { 
		    TakePhoto();
		  }
		  else {    
		    c.autoFocus(mAutoFocusCallback);  
		  }
		}
	};


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
		// Cleared after release so the released camera is not reused.
		mCamera = null;
	}

	PictureCallback mPictureCallback = new PictureCallback() {
		
		// Runs once per capture; the inner try catches Error such as running out of memory, the
		// outer one catches Exception, and every path reaches finish.
		public void onPictureTaken(byte[] data, Camera c) {
			try {
				Bitmap thumb = null;

				// LastIndex is raised here and the thumbnail reuses the new value, so pic_008.jpg
				// pairs with thumb_008.jpg.
				String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg";
				String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";

				try {
					garbage();

					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(CameraApi.this
									.getBaseContext());
					String PrefQual = prefs.getString("PrefQual", "Q2");
					boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
					
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					
					Log.v("SIZE1", bm.getWidth() + "x" + bm.getHeight());
					
					boolean mono = true;
					
					int offset=0;
					// PrefCentre starts the offset at 400; the band loop then takes 200 off per
					// pass.
					if (prefs.getBoolean("PrefCentre", false))
						offset = 400;
					
					if (mono) {
						try {
							// RGB_565 uses half the memory of ARGB_8888, and the filter gives
							// equal channels, so no colour is lost.
							Bitmap grayscaleBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
							Canvas c1 = new Canvas(grayscaleBitmap);
							Paint p = new Paint();
							String PrefWhite = prefs.getString("PrefWhite", "Q2");
							ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(NewsetContrast(PrefWhite,offset));
							p.setColorFilter(cmcf);
							c1.drawBitmap(bm, 0, 0, p);
							
							// redraw central bands with a progressively lower offset
							int w4 = bm.getWidth()/2;
							// For a 2000x1400 picture the passes are i=9, 7, 5. The first uses
							// w4=1000, so left and right meet at the middle; later passes use w4=0
							// and full width, rows 200 to 1200 for i=7 and 280 to 1120 for i=5.
							// Starting from 400 the offsets are 200, 0 and -200.
							for (int i=9; i >= 5; i-=2) {
								int h4 = bm.getHeight()/i;
								Rect r = new Rect(w4, h4, bm.getWidth()-w4, (i-1)*h4);
								offset -= 200;
								cmcf = new ColorMatrixColorFilter(NewsetContrast(PrefWhite, offset));
								p.setColorFilter(cmcf);
								c1.drawBitmap(bm, r, r, p);
								w4 = 0;
							}
							bm = grayscaleBitmap;
						}
						catch (Error e) {
							e.printStackTrace();
						}
					}
					
					
					// rotate if landscape photo 
					if (!oldstyle && main.me.AutoRotate) {
						if (bm.getWidth() > bm.getHeight()) {
							try {
								Matrix matrix = new Matrix();
								matrix.reset();

								// Trace for 1600x1200: scale is 0.75, the turn gives 1200x1600 and
								// the scale gives 900x1200; at 1200 wide or less, no scale is
								// applied.
								float scale = 1200 / (float) bm.getWidth();
								Log.v("Matrix", "Scale: " + scale);
								matrix.setRotate(90);
								if (bm.getWidth() > 1200)
									matrix.postScale(scale, scale);

								bm = Bitmap.createBitmap(bm, 0, 0,
										bm.getWidth(), bm.getHeight(), matrix,
										true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// write pic info
					try {
						// Stores the saved picture's "WxH" under its file name, so the size is
						// known without decoding the file.
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString(FName, "" + bm.getWidth() + "x"
								+ bm.getHeight());
						ed.commit();
					} catch (Exception e) {
						Toast t = Toast
								.makeText(CameraApi.this
										.getApplicationContext(),
										"Problem writing data: "
												+ e.getMessage(),
										Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}

					Log.v("SIZE2", bm.getWidth() + "x" + bm.getHeight());

					// write image file
					FileOutputStream out = new FileOutputStream(getFilesDir()
							+ "/" + FName);
					// Q1 saves at quality 80, every other setting at 70.
					int JQual = 70;
					if ("Q1".equals(PrefQual))
						JQual = 80;
					bm.compress(Bitmap.CompressFormat.JPEG, JQual, out);
					
					out.close();
					
					// Make thumb
					try {
						garbage();
						// The thumbnail is 20 percent per side, e.g. 900x1200 gives 180x240.
						thumb = Bitmap
								.createScaledBitmap(
										bm,
										(int) Math.round(bm.getWidth() * 0.2),
										(int) Math.round(bm.getHeight() * 0.2),
										true);

						FileOutputStream out_thumb = new FileOutputStream(
								getFilesDir() + "/" + Thumbname);

						thumb.compress(Bitmap.CompressFormat.JPEG, 85,
								out_thumb);

						out_thumb.close();
					} catch (Error e) {
						e.printStackTrace();
					}

					try {
						garbage();
						if (bm != null)
							Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565).recycle();
						if (thumb != null)
							thumb.recycle();
						
						// Refreshes main's photo list so the new picture shows up there.
						main.me.GetPhotos();
					} 
					catch (Exception e) {
					}
				} catch (Error e) {
					String Mess = e.getMessage();

					try {
						// After an Error, AutoRotate is turned off in memory and PrefNoRotate is
						// saved as true, so later captures use a portrait size and skip rotation.
						main.me.AutoRotate = false;
						final SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(CameraApi.this
										.getBaseContext());
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean("PrefNoRotate", true);
						ed.commit();
					} catch (Exception e2) {
						Mess += ", " + e2.getMessage();
					}

					e.printStackTrace();
					Toast t = Toast
							.makeText(CameraApi.this.getApplicationContext(),
									"Problem: " + e.getMessage()
											+ ", please retry.",
									Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast t = Toast.makeText(CameraApi.this.getApplicationContext(), "Problem: " + ex.getMessage() + ", please retry.", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
			finish();
		}
	};

	/**
	 * Each colour channel becomes 10*(R+G+B)+translate, clamped to 0..255, and alpha is kept. A
	 * mid-grey of 128 gives 3840: with the default -3500 that is 340, so white, and with Q4's
	 * -4300 it is -460, so black. Any PrefWhite value not listed uses -3500.
	 */
	private static ColorMatrix NewsetContrast(String PrefWhite, int offset) {
		float translate = -3500;

		if (PrefWhite.equals("Q4"))
			translate = -4300;
		if (PrefWhite.equals("Q3"))
			translate = -4000;
		if (PrefWhite.equals("Q1"))
			translate = -3000;
		if (PrefWhite.equals("Q0"))
			translate = -2700;

		float scale = 10.0f;
		
		translate += offset;

		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] { scale, scale, scale, 0, translate,

		scale, scale, scale, 0, translate,

		scale, scale, scale, 0, translate,

		0, 0, 0, 1, 0

		});

		return cm;
	}

	/**
	 * Reads the named file from main's files directory, turns it by turnBy degrees, can record the
	 * new size, and writes it back at quality 85. An Exception such as a missing file only shows a
	 * toast and still returns true; only an Error returns false.
	 */
	static public boolean RotateImage(String FName, int turnBy,
			boolean writeSize) {
		try {

			FileInputStream buf;

			try {
				garbage();

				buf = new FileInputStream(main.me.getFilesDir() + "/" + FName);
				Bitmap bm;
				try {
					bm = BitmapFactory.decodeStream(buf);
				} finally {
					buf.close();
				}
				Matrix matrix = new Matrix();
				matrix.reset();

				matrix.setRotate(turnBy);

				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix, true);

				if (writeSize) {
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(main.me
									.getBaseContext());
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString(FName, "" + bm.getWidth() + "x"
							+ bm.getHeight());
					ed.commit();
				}

				garbage();

				FileOutputStream out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);

				bm.compress(Bitmap.CompressFormat.JPEG, 85, out);

				out.close();
			}

			catch (Exception ex) {
				garbage();
				ex.printStackTrace();
				Toast t = Toast.makeText(main.me.getApplicationContext(),
						"Problem: " + ex.getMessage() + ".", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
			garbage();
			return true;
		} catch (Error err) {
			garbage();
			err.printStackTrace();
			Toast t = Toast.makeText(main.me.getApplicationContext(),
					"Problem: " + err.getMessage() + ".", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return false;
		}
	}
}
