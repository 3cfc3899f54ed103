/*
 * Shows a bitmap decoded from a file and lets the user pan it by dragging. Each constructor opens
 * a plain name through main.me.openFileInput and a name containing "/" as a file path; the second
 * decodes only a JPEG slice at a byte offset. dispatchTouchEvent passes every touch to a
 * GestureDetector, and only onScroll moves the view, kept within the image edges. zoomIn and
 * zoomOut double or halve the image's layout size.
 */
package com.tellelia.mobilefax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;

public class ScrollingImageView extends AbsoluteLayout  implements GestureDetector.OnGestureListener
{
 private ImageView mImageView;
 private GestureDetector mGestureDetector;

 public ScrollingImageView(Context context, String FName, int imageWidth, int imageHeight)
 {
  super(context);
  mImageView = new ImageView(context);
  try
  {
   FileInputStream buf;
   if (FName.indexOf("/") < 0)
    buf = main.me.openFileInput(FName);
   else
    buf = new FileInputStream(FName);
   // Just load bitmap 
   Bitmap bm = null;
   try
   {
    // An Error such as running out of memory is caught here, leaving bm null, so the caller's
    // width and height are used.
    bm = BitmapFactory.decodeStream(buf);
   }
   catch (Error e)
   {
    e.printStackTrace();
   }
   buf.close();
   mImageView.setBackgroundDrawable(null);
   if (bm != null)
   {
    mImageView.setImageBitmap(bm);
    // Set image size
    imageWidth = bm.getWidth();
    imageHeight = bm.getHeight();
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
  // When decoding succeeded, the image gets the bitmap's own size rather than the passed one.
  addView(mImageView, new LinearLayout.LayoutParams(imageWidth, imageHeight));
  mGestureDetector = new GestureDetector(this);
  // With long press off, a press held still and then dragged still scrolls.
  mGestureDetector.setIsLongpressEnabled(false);
 }

 public ScrollingImageView(Context context, String FName, int imageWidth, int imageHeight, long offset, int size)
 {
  super(context);
  mImageView = new ImageView(context);
  try
  {
   FileInputStream buf;
   if (FName.indexOf("/") < 0)
    buf = main.me.openFileInput(FName);
   else
    buf = new FileInputStream(FName);
   // Get image data, skip ahead to JPG
   byte[] buffer = new byte[size];
   // Skips to the slice start and reads up to size bytes into the buffer.
   buf.skip(offset);
   buf.read(buffer);
   // Just load bitmap
   Bitmap bm = null;
   try
   {
    Log.v("JPG", "Unpacking: " + size);
    bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    Log.v("JPG", "Unpacked.");
   }
   catch (OutOfMemoryError e)
   {
    e.printStackTrace();
   }
   buf.close();
   mImageView.setBackgroundDrawable(null);
   mImageView.setImageBitmap(bm);
   // Set image size
   imageWidth = bm.getWidth();
   imageHeight = bm.getHeight();
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
  addView(mImageView, new LinearLayout.LayoutParams(imageWidth, imageHeight));
  mGestureDetector = new GestureDetector(this);
  mGestureDetector.setIsLongpressEnabled(false);
 }

 public boolean onDown(MotionEvent e)
 {
  return false;
 }

 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
 {
  return false;
 }

 public void onLongPress(MotionEvent e)
 {
 }

 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
 {
  // How far the image extends past the view; zero or less means it fits and there is no horizontal
  // panning.
  int scrollWidth = mImageView.getWidth() - getWidth();
  if (getScrollX() >= 0 && getScrollX() <= scrollWidth)
   if (scrollWidth > 0)
   {
    int moveX = (int) distanceX;
    // Clamps to 0..scrollWidth, e.g. with scrollWidth 300 at scrollX 250, a move of 80 scrolls
    // only 50; at scrollX 30, a move of -50 scrolls -30 to reach 0.
    if (getScrollX() + moveX >= 0 && Math.abs(moveX) + Math.abs(getScrollX()) <= scrollWidth)
     scrollBy(moveX, 0);
    else if (distanceX >= 0)
     scrollBy(scrollWidth - getScrollX(), 0);
    else
     scrollBy(-Math.min(Math.abs(moveX), Math.abs(getScrollX())), 0);
   }
  // Same clamping as above, applied vertically.
  int scrollHeight = mImageView.getHeight() - getHeight();
  if (getScrollY() >= 0 && getScrollY() <= scrollHeight)
   if (scrollHeight > 0)
   {
    int moveY = (int) distanceY;
    if (getScrollY() + moveY >= 0 && Math.abs(moveY) + Math.abs(getScrollY()) <= scrollHeight)
     scrollBy(0, moveY);
    else if (distanceY >= 0)
     scrollBy(0, scrollHeight - getScrollY());
    else
     scrollBy(0, -Math.min(Math.abs(moveY), Math.abs(getScrollY())));
   }
  return true;
 }

 public void onShowPress(MotionEvent e)
 {
 }

 public boolean onSingleTapUp(MotionEvent e)
 {
  return false;
 }

 @Override
 public boolean dispatchTouchEvent(MotionEvent ev) {
  mGestureDetector.onTouchEvent(ev);
  // Consuming every event means child views never receive touches.
  return true;
 }

 public void zoomIn()
 {
  // Uses the current laid-out size, e.g. 400x600 becomes 800x1200; before the first layout, both
  // are 0.
  int h = mImageView.getHeight();
  int w = mImageView.getWidth();
  h *= 2;
  w *= 2;
  removeAllViews();
  addView(mImageView, new LinearLayout.LayoutParams(w, h));
 }

 public void zoomOut()
 {
  // Scroll is reset first so the offset cannot lie outside the smaller image; sizes halve with
  // integer division, e.g. 401 becomes 200.
  scrollTo(0, 0);
  int h = mImageView.getHeight();
  int w = mImageView.getWidth();
  h /= 2;
  w /= 2;
  removeAllViews();
  addView(mImageView, new LinearLayout.LayoutParams(w, h));
 }
}
