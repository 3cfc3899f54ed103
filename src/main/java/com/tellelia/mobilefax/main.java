/*
 * Home screen that lists the page pictures kept in the app's private files folder, previews the
 * chosen page and launches scanning, viewing, rotating and PDF making. GetPhotos rescans the
 * folder into the static Photos array, rebuilds the spinner and enables or disables the buttons. A
 * spinner selection then calls UpdatePhoto, which sets CurrentIndex and CurrentFile for the view
 * and rotate buttons. Each page has a companion thumbnail whose name replaces the page name's
 * first three characters with "thumb", and delete and rotate act on both. IsOKToFax gates PDF
 * making on filled-in settings and on the page and daily limits of the current tier.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class main extends Activity {

	ImageView PreviewImage;

	TextView LblPages;

	Button BtnScan;
	Button BtnDel1;
	Button BtnDelAll;
	Button BtnView;
	Button BtnMakePDF;
	Spinner spinner;
	Button BtnRotate;
	Button BtnPDFs;
	/**
	 * Set in onCreate to the latest instance so other classes can reach it statically.
	 */
	public static main me;

	private AlertDialog.Builder alert1;
	private AlertDialog.Builder alert2;

	/**
	 * Sorted names of the page files found by the last GetPhotos; shared statically, and spinner
	 * positions index into it.
	 */
	public static String[] Photos = new String[0];
	/**
	 * Highest number parsed from characters 4 to 6 of any page name in the last scan, or 0 if none
	 * parse.
	 */
	public static int LastIndex=0;
	String CurrentFile = "";
	int CurrentIndex = 0;

	Boolean AutoRotate = true;
	Boolean AlwaysRotate = false;
	Boolean IsLite = true;

	String Code = "";
	String RegMess = "";

	public static int Q1_size = 1536;
	public  static int Q2_size = 1024;
	public  static int Q3_size = 768;

	/**
	 * Static so it outlives activity re-creation; cleared once the free-tier notice has been
	 * started, and reset in onPause.
	 */
	static	boolean ShowLite = true;

	Boolean IsCat = false;

	@Override
	public void onPause()
	{
		super.onPause();
		// True only when the activity is really closing, so a pause without finishing keeps the
		// notice from reappearing while a later fresh start shows it again.
		ShowLite = this.isFinishing();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Free tier unless the PrefAll preference is set, and only under this exact package name;
		// any other package name is always treated as full.
		IsLite = !prefs.getBoolean("PrefAll", false) && getPackageName().equalsIgnoreCase("com.tellelia.mobilefax");

		// An ID shorter than three characters, including the empty default, is replaced once with
		// a new six-character one from GetNewID.
		if(prefs.getString("PrefID", "").length()<3)
		{
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("PrefID", GetNewID());
			ed.commit();
		}
		// The views must be looked up before setListeners and GetPhotos touch them.
		findViews();
		setListeners();
		setupAlerts();

		if(IsLite)
			setTitle("Mobile Fax (Free)");

		me = this;

		//Find photo dir?
		GetPhotos();

		//Show lite dialog
		if(IsLite && ShowLite)
		{
			// Waits one second off the UI thread, then opens LiteAlert; ShowLite is cleared only
			// after the start call returns without throwing.
			Thread t1 = new Thread() {
				public void run() {
					try {
						sleep(1000);
						startActivity(new Intent(getApplicationContext(), LiteAlert.class));
						ShowLite = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t1.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Every item, known or not, is reported as handled by returning true.
		switch(item.getItemId()) { 
		case R.id.menu_sets: 
			Intent i = new Intent(getApplicationContext(),	Preferences.class);
			i.putExtra("IsLite", IsLite);
			startActivity( i);
			break;
		case R.id.menu_help: 
			startActivity( new Intent(getApplicationContext(), help.class));
			break;
		case R.id.menu_exit: 
			finish();
			break; 
		} 
		return true; 
	} 
	void findViews(){ 
		BtnScan = (Button) findViewById(R.id.BtnScan);
		spinner = (Spinner) findViewById(R.id.Spinner1);

		BtnMakePDF = (Button) findViewById(R.id.BtnMakePDF);
		BtnDel1 = (Button) findViewById(R.id.BtnDel);
		BtnView  = (Button) findViewById(R.id.BtnView);
		BtnRotate = (Button) findViewById(R.id.BtnRotate);
		BtnDelAll = (Button) findViewById(R.id.BtnDelAll);
		BtnPDFs  = (Button) findViewById(R.id.BtnPDFs);

		PreviewImage = (ImageView) findViewById(R.id.ImageView01);

		LblPages = (TextView) findViewById(R.id.lblPages);
	} 

	void setListeners(){ 

		BtnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CameraApi.class));
			}});    

		BtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the file name is passed, so ShowPic takes its no-offset path.
				Intent i = new Intent(getApplicationContext(), ShowPic.class);
				i.putExtra("FName", CurrentFile);
				CameraApi.garbage();
				startActivity( i);
			}});    

		BtnMakePDF.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(IsOKToFax())
				{
					Intent i = new Intent(getApplicationContext(), makePDF.class);
					i.putExtra("IsLite", IsLite);
					CameraApi.garbage();
					startActivity( i);
				}
			}});    

		BtnDel1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert1.show();
			}});    

		BtnDelAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert2.show();
			}});    

		BtnRotate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(main.this)
				.setTitle("Rotate page...")
				.setMessage("Select to rotate left (anti-clockwise) or right (clockwise).")
				.setPositiveButton("Left", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The thumbnail is rotated only when rotating the page itself reports
						// success, so the thumbnail is never turned on its own.
						String FName = "thumb" + CurrentFile.substring(3);
						if( CameraApi.RotateImage(CurrentFile, -90, true) )
						{
							CameraApi.RotateImage(FName, -90, false);
						}
						// Reloads the preview for the same index, then rescans so sizes and the
						// spinner reflect the rewritten files.
						UpdatePhoto(CurrentIndex);
						GetPhotos();
					}
				} )
				.setNeutralButton("Right", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String FName = "thumb" + CurrentFile.substring(3);
						if( CameraApi.RotateImage(CurrentFile, 90, true) )
						{
							CameraApi.RotateImage(FName, 90, false);
						}
						UpdatePhoto(CurrentIndex);
						GetPhotos();
					}
				} )
				.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				} )
				.show();
			}});    

		BtnPDFs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), PDFList.class));
			}});


		// Selection changes feed UpdatePhoto, which is what sets CurrentFile for the view and
		// rotate buttons.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v, 
					int position, long id) {
				UpdatePhoto(position);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		} );


	} 



	/**
	 * Returns true only when all required settings are present and the tier's limits allow another
	 * fax; otherwise it shows a dialog and returns false. Missing settings are gathered into one
	 * list first; account email and PIN are required only in the full tier with PrefAccount on.
	 */
	boolean IsOKToFax()
	{
		String Mess = "";
		boolean res;
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if("".equals(prefs.getString("PrefName", "")))
			Mess += "- Your name\n";
		if("".equals(prefs.getString("PrefEmail", "")))
			Mess += "- Your email address\n";
		if(!IsLite && prefs.getBoolean("PrefAccount", false) && "".equals(prefs.getString("PrefAccountEmail", "")))
			Mess += "- Your account email address\n";
		if(!IsLite && prefs.getBoolean("PrefAccount", false) && "".equals(prefs.getString("PrefPW", "")))
			Mess += "- Your account PIN\n";

		if(Mess!="")
		{
			new AlertDialog.Builder(this)
			.setTitle("Settings")
			.setMessage("Sorry, you need to fill in the following before you can send a fax:\n\n" + Mess + "\nwould you like to do so now?")
			.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent i = new Intent(getApplicationContext(),	Preferences.class);
					i.putExtra("IsLite", IsLite);
					startActivity( i);
				}
			} )
			.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			} )
			.show();
			res=false;
		}
		else
		{
			Date d = new Date();
			Date lastFax = new Date();
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			// 86,400,000 ms, which fits in int before widening to long.
			long OneDay = 1000 * 60 * 60 *24;

			if(IsLite)
			{
				// Both checks assign Mess, so when both apply the 24-hour message replaces the
				// page-count one.
				if(Photos.length>1)
					Mess = "With the free version you can only send one page per fax.\n\nIf you wish to send more than single page faxes then you will need premium version.  Would you like more information?";

				// Fax0 holds the last send time in milliseconds; when it is missing the value is
				// 0, so the difference is huge and the wait check passes.
				lastFax.setTime(prefs.getLong("Fax0", 0));
				long dif = d.getTime() - lastFax.getTime();
				
				Date nextFax = new Date(lastFax.getTime()+OneDay);
				String Tomorrow = "";
				// Compares day of month only. A last fax today at 15:30 gives a next time of 15:30
				// the following day, whose day differs, so " tomorrow" is added; a last fax
				// yesterday at 20:00 gives today at 20:00, so nothing is added.
				if(nextFax.getDate() != (new Date()).getDate())
					Tomorrow = " tomorrow";

				if(dif<OneDay)
					Mess = "With the free version you can only send one fax every 24 hours, your next fax can be sent at " 
						+ df.format(nextFax)
						+ Tomorrow
						+".\n\nIf you wish to send more than one fax per day then you will need the premium version.  Would you like more information?";
			}
			else
			{
				// With an account there are no page or time checks here, leaving Mess empty.
				if(!prefs.getBoolean("PrefAccount", false))
				{
					if(Photos.length>3 )
						Mess = "With the premium version you can only send 3 pages per fax.\n\nIf you wish to send more than a 3 page fax then you will need a pre-paid account with GotFreeFax.com.  Would you like more information?";

					// Same wait rule as the free tier, measured from the time stored under Fax2.
					lastFax.setTime(prefs.getLong("Fax2", 0));
					long dif = d.getTime() - lastFax.getTime();
					
					Date nextFax = new Date(lastFax.getTime()+OneDay);
					String Tomorrow = "";
					if(nextFax.getDate() != (new Date()).getDate())
						Tomorrow = " tomorrow";

					if(dif<OneDay)
						Mess = "With the premium version you can only send three faxes every 24 hours, your next fax can be sent at "
							+ df.format(nextFax) + Tomorrow
							+".\n\nIf you wish to send more than 3 faxes every day then you will need a pre-paid account with GotFreeFax.com.  Would you like more information?";
				}
			}

			if(Mess!="")
			{
				new AlertDialog.Builder(this)
				.setTitle( "Account")
				.setMessage(Mess)
				.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The free tier opens a store search and the full tier a web page.
						Uri LinkUri = Uri.parse("market://search?q=pname:com.tellelia.mobilefax2");
						if(!IsLite)
							LinkUri = Uri.parse("http://www.gotfreefax.com?ref=mobilefax");
						startActivity( new Intent(Intent.ACTION_VIEW, LinkUri ));
					}
				} )
				.setNegativeButton("No", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				} )
				.show();
			}
			// An empty Mess means no limit was hit.
			res = Mess.equalsIgnoreCase("");
		}

		return res;
	}

	/**
	 * Rebuilds Photos and the spinner labels from the files FilterPic accepts, totalling their
	 * sizes for the label. Any exception is only printed, leaving whatever state had been reached.
	 */
	public void GetPhotos()
	{
		try{
	        String[] Pages = new String[0];
	        int TotalSize = 0;
	        // Reset before the scan. Names that are too short, or whose characters 4 to 6 are not
	        // digits, are skipped by the empty catch below.
	        LastIndex = 0;
	        // The previous count, used to tell whether a page was added.
	        int LastCount = Photos.length;

	        Photos = new String[0];
			String LocalFolder = this.getFilesDir() + "/" ;
			File LocalFile = new File(LocalFolder);
			FileFilter FF = new FilterPic();
			Log.v("Hello",LocalFolder);
			//read folder
			if (LocalFile.isDirectory()) {

				File[] file = LocalFile.listFiles(FF);

				int x=0;
				Log.v("PAGES", file.length + "");

				Photos = new String[file.length];
				Pages = new String[file.length];

				for(File f : file) {
					Log.v("FILE",f.getName());
					TotalSize += f.length();
					Photos[x] = f.getName();
					Pages[x] = "Page " + (x+1);
					try{
						int ThisIndex = Integer.parseInt(f.getName().substring(4,7));
						if(ThisIndex>LastIndex)
							LastIndex=ThisIndex;
					}
					catch(Exception e)
					{	}
					x++;
				}
			}
			// Only Photos is sorted; Pages needs no sort since its labels depend only on position.
			Arrays.sort(Photos);

			//Refresh list
	        boolean hasPhotos = Photos.length>0;

	        if(hasPhotos)
	        {
	        	//Refresh spinner
	        	int selected = Math.min(spinner.getSelectedItemPosition(), Pages.length-1) ;
	        	// When the count grew, it jumps to the last page so the new page is shown: going
	        	// from 2 to 3 pages selects position 2.
	        	if(LastCount < Pages.length)
	        		selected = Math.max(Pages.length-1,0);
	            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Pages);
	            spinner.setAdapter(spinnerArrayAdapter);
	            // A new adapter starts at position 0, and a missing selection (-1) also stays
	            // unset, so only positive positions are applied.
	            if(selected>0)
	            	spinner.setSelection(selected);
	        	spinner.setVisibility(View.VISIBLE);
	            LblPages.setVisibility(View.VISIBLE);

	            if(Photos.length==1)
		        	LblPages.setText("1 page, " + FileStuff.StrSize(TotalSize));
		        else
		        	LblPages.setText(Photos.length + " pages, " + FileStuff.StrSize(TotalSize));

	        }
	        else
	        {
	        	//No photo so hide the spinner
	        	spinner.setVisibility(View.INVISIBLE);
		        LblPages.setVisibility(View.INVISIBLE);
		        LblPages.setText("No pages");
		        PreviewImage.setImageResource(R.drawable.nopages);
		        Log.v("Photos", "spinner hide");
	        }

	        // Every page action is disabled when the folder holds no pages.
	        BtnMakePDF.setEnabled(hasPhotos);
	        BtnDel1.setEnabled(hasPhotos);
	        BtnDelAll.setEnabled(hasPhotos);
	        BtnView.setEnabled(hasPhotos);
	        BtnRotate.setEnabled(hasPhotos);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Out-of-range indexes, such as -1 or an index past a shrunken list, are only logged and leave
	 * the preview and CurrentFile unchanged.
	 */
	void UpdatePhoto(int ShowIndex)
	{
		String FName;
		Bitmap bm;
		if(ShowIndex<0 || ShowIndex>=Photos.length)
		{
			Log.v("Update photo", "No Photo: " + ShowIndex);
		}
		else
		{
			CurrentIndex = ShowIndex;
			try {
				CurrentFile = Photos[ShowIndex];
				FName = "thumb" + CurrentFile.substring(3);
				File F = new File(this.getFilesDir()+"/"+FName );
				// Falls back to the full page picture when no thumbnail exists.
				if(!F.exists())
				{
					FName = CurrentFile;
				}
				Log.v("Update photo", FName);
				try{
					//load picture
		        	FileInputStream buf = new FileInputStream( this.getFilesDir()+"/"+ FName );
		            try {
		            	bm = BitmapFactory.decodeStream(buf);
		            } finally {
		            	buf.close();
		            }
		            
		            PreviewImage.setImageBitmap(bm);
				}
				catch(Error e)
				{
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Thumbnails are deleted without checking the result; only a failed page delete is logged. The
	 * rescan afterwards refreshes the list and the buttons.
	 */
	public void DeleteAll()
	{
		PreviewImage.setImageResource(R.drawable.nopages);
		for(String CF : Photos)
		{
			deleteFile("thumb" + CF.substring(3));
			if(!deleteFile(CF))
			{
				Log.v("Failed Delete", CF);
			}

		}
		GetPhotos();
	}

	private void setupAlerts() {
		alert2 = new AlertDialog.Builder(this)  
		.setTitle("Delete All...")
		.setMessage("Do you want to delete ALL pages?")
		.setPositiveButton("Yes", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DeleteAll();
			}
		} )
		.setNegativeButton("No", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
			}
		} );

		alert1 = new AlertDialog.Builder(this)  
		.setTitle("Delete Page...")
		.setMessage("Do you want to delete this page?")
		.setPositiveButton("Yes", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Deletes by spinner position, which indexes the sorted Photos array.
				String CF = Photos[spinner.getSelectedItemPosition()];
				deleteFile("thumb" + CF.substring(3));
				deleteFile(CF);
				GetPhotos();
			}
		} )
		.setNegativeButton("No", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
			}
		} )    ;
	}

	
	/**
	 * Seeds from the current time, so two calls in the same millisecond give the same ID. Each
	 * part is 16 to 255, which is always exactly two hex digits, so the result is six upper-case
	 * characters: parts 16, 171 and 255 give 10ABFF.
	 */
	public static String GetNewID()
	{
		//seed a number
		Date date = new Date();
		long seed = date.getTime();
		Random r = new Random(seed);

		//Generate a "unique" 6 char ID
		int part1 = r.nextInt(240)+16;
		int part2 = r.nextInt(240)+16;
		int part3 = r.nextInt(240)+16;
		String S = Integer.toHexString(part1)+Integer.toHexString(part2)+Integer.toHexString(part3);
		S=S.toUpperCase();
		return S;
	}
}
