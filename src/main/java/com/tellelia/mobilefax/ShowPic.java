/*
 * Shows one picture full screen, with no title bar, in a ScrollingImageView. It takes the file
 * name from the launching intent's extras, and optionally a byte offset and size.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ShowPic extends Activity {
	
    ScrollingImageView sv;
    String FName;

     @Override 
     public void onCreate(Bundle savedInstanceState) 
     { 
             super.onCreate(savedInstanceState); 
             
             requestWindowFeature(Window.FEATURE_NO_TITLE);
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
             
             // An FOffset of 0, which is also the default when the extra is absent, picks the
             // constructor without offset and size; any other value passes both on.
             FName = getIntent().getStringExtra("FName");
             long FOffset = getIntent().getLongExtra("FOffset", 0);
             int FSize = getIntent().getIntExtra("FSize", 0);
             if(FOffset==0)
            	 sv = new ScrollingImageView(this, FName, 100, 100 );
             else
            	 sv = new ScrollingImageView(this, FName, 100, 100, FOffset, FSize);
             setContentView(sv);
     } 
     void findViews(){ 
        
     } 

     void setListeners(){ 
     
     } 

 }
