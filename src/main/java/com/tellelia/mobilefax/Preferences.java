/*
 * Settings screen whose layout depends on the "IsLite" intent extra: the lite layout checks an
 * activation code over HTTP, and the full layout shows an info dialog. In both layouts the name,
 * email, company and fax fields show their value as a summary through PrefChange. CheckCode stores
 * the entered code at once, checks it on a background thread, records the outcome in shared
 * preferences and main.me.IsLite, and reports back through the RegMess field shown on the UI
 * thread.
 */
package com.tellelia.mobilefax;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class Preferences extends PreferenceActivity
{
 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);  
  // With the extra absent the default is true, so the lite layout is shown.
  boolean IsLite = getIntent().getBooleanExtra("IsLite", true);
  if (IsLite)
  {
   addPreferencesFromResource(R.xml.preferences);
   EditTextPreference c = (EditTextPreference)findPreference("PrefCode");
   c.setOnPreferenceChangeListener(CheckCode);
  }
  else
  {
   addPreferencesFromResource(R.xml.prefs_full);
   Preference c = findPreference("PrefInfo");
   c.setOnPreferenceClickListener(InfoClick);
  }
  SetupEditPref("PrefName");
  SetupEditPref("PrefEmail");
  SetupEditPref("PrefCompany");
  SetupEditPref("PrefFax");
 }

 /**
  * Accepts every edit and mirrors the new text into the summary.
  */
 OnPreferenceChangeListener PrefChange = new OnPreferenceChangeListener()
 {
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
   preference.setSummary(newValue.toString());
   return true;
  }
 };

 OnPreferenceChangeListener CheckCode = new OnPreferenceChangeListener()
 {
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
   // Returning false rejects the edit, so once main.me.IsLite is false a new code is not stored.
   if (!main.me.IsLite)
    return false;
   // Toast to show trying
   Toast t = Toast.makeText(Preferences.this.getApplicationContext(), "Checking code...", Toast.LENGTH_SHORT);
   t.setGravity(Gravity.CENTER, 0, 0);
   t.show();
   // Check the activation code in the background
   final String Code = newValue.toString();
   Thread t1 = new Thread()
   {
    public void run()
    {
     try
     { 
      // The code is upper-cased and URL-encoded before it goes into the query string.
      URL url = new URL("http://www.mobilefax-activation.example/s2_mob.php?s=" + URLEncoder.encode(Code.toUpperCase(), "UTF-8") + "&a=b&t=mobfax"); 
      URLConnection urlConn = url.openConnection();
      InputStream is = urlConn.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);

      ByteArrayBuffer baf = new ByteArrayBuffer(50);
      int current = 0;
      // Reads the whole response one byte at a time; the buffer grows past its starting capacity
      // of 50 as needed.
      while((current = bis.read()) != -1)
       baf.append((byte)current); 
      String myString = new String(baf.toByteArray());
      // Save reg info 
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      Editor ed = prefs.edit();
      // Only a response containing ">OK<" counts as accepted; on acceptance "PrefAll" is set,
      // otherwise the stored code is removed so it can be entered again.
      if (myString.contains(">OK<"))
      {
       main.me.IsLite = false;
       ed.putBoolean("PrefAll", true);
       RegMess = "Activaton code accepted!";
      }
      else
      {
       RegMess = "Activation code invalid.";
       // Clear so we can change
       ed.remove("PrefCode");
      }
      ed.commit();
     } catch (Exception e)
     {
      // Any failure, network or otherwise, ends here; if it happens before commit, the preferences
      // stay unchanged.
      RegMess = "Connection failed.";
      e.printStackTrace();
     }
     // Show the result on the UI thread
     runOnUiThread(new Runnable()
     {
      public void run()
      {
       Toast t = Toast.makeText(Preferences.this.getApplicationContext(), RegMess, Toast.LENGTH_SHORT);
       t.setGravity(Gravity.CENTER, 0, 0);
       t.show();
      }
     });
    }
   };
   t1.start();
   // Returning true saves the entered code at once, before the background check finishes.
   return true;
  }
 };
 
 OnPreferenceClickListener InfoClick = new OnPreferenceClickListener()
 {
  public boolean onPreferenceClick(Preference preference)
  {
   ShowMess("GotFreeFax.com", "The premium version allows you to send up to 2 faxes per day and each fax can be up to 3 pages.\n\n" +
    		"If you want to send more or longer faxes then you will need a GotFreeFax.com account.\n\nVisit www.gotfreefax.com?");
   return true;
  }
 };

 /**
  * Written by the checking thread and then read by the Runnable it posts to the UI thread.
  */
 String RegMess = "";

 void SetupEditPref(String PrefName)
 {
  EditTextPreference c = (EditTextPreference)findPreference(PrefName);
  c.setOnPreferenceChangeListener(PrefChange);
  // Only values longer than two characters replace the summary shown from the layout resource.
  if (c.getText().length() > 2)
    c.setSummary(c.getText());
 }

 void ShowMess(String title, String mess)
 {
  // OK opens the web page in a browser through ACTION_VIEW; Cancel just closes the dialog.
  new AlertDialog.Builder(this)
   .setTitle(title)
   .setMessage(mess)
   .setPositiveButton("OK", new DialogInterface.OnClickListener()
   {
    public void onClick(DialogInterface dialog, int whichButton)
    {
    Uri LinkUri = Uri.parse("http://www.gotfreefax.com?ref=mobilefax");
    Preferences.this.startActivity(new Intent(Intent.ACTION_VIEW, LinkUri));
    }
   })
   .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
   {
    public void onClick(DialogInterface dialog, int whichButton)
    {
     // No play...
    }
   }).show();
 }

}
