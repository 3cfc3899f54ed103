/*
 * Lists the PDF files in a folder on external storage and in a PDF folder next to the app's files
 * directory, and lets the user view, email, delete or move each one from a long-press menu.
 * onCreate works out both folder paths before FillList runs, because FillList and ListFolder read
 * them. ListFolder adds rows to the shared list, each folder sorted newest first, and marks local
 * files with a trailing "*". onCreateContextMenu turns the pressed row back into a full path in
 * SelectedFile, and onContextItemSelected acts on that path and then calls FillList again.
 */
package com.tellelia.mobilefax;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class PDFList extends ListActivity
{
 /**
  * Full path of the row last long-pressed; onCreateContextMenu sets it before the menu shows, and
  * every action and dialog callback in onContextItemSelected reads it.
  */
 public String SelectedFile;
 String SDFolder;
 String LocalFolder;
 /**
  * Lets the anonymous dialog listeners reach this activity, where "this" would mean the listener.
  */
 PDFList me;

 /**
  * Each row maps "line1" to the file name (with "*" for local files) and "line2" to date and size;
  * a row's list position is what onCreateContextMenu uses to find it.
  */
 ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
 int j = 0;

 @Override
 public void onCreate(Bundle icicle)
 {
  super.onCreate(icicle);
  me = this;
  setContentView(R.layout.pdflist);
  // Figure out where the PDF files are stored on SD card
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
  String PDFFolder = prefs.getString("PrefLoc","PDF");
  // Trims one slash or backslash from each end so the path has single separators, e.g. "/Faxes/"
  // becomes "Faxes" and SDFolder ends in "/Faxes/".
  if (PDFFolder.endsWith("\\") || PDFFolder.endsWith("/"))
   PDFFolder = PDFFolder.substring(0, PDFFolder.length() - 1);
  if (PDFFolder.startsWith("\\") || PDFFolder.startsWith("/"))
   PDFFolder = PDFFolder.substring(1);
  SDFolder = Environment.getExternalStorageDirectory().getPath() + "/" + PDFFolder + "/";
  // And where the local PDF files are stored
  LocalFolder = getFilesDir().getParent() + "/PDF/";
  FillList();

  // Without this registration a long press would not call onCreateContextMenu.
  registerForContextMenu(getListView());
 }
 
 public void FillList()
 {
  // A fresh list on each call keeps a refresh after a delete or move from duplicating rows;
  // external-storage rows come first, then local ones.
  list = new ArrayList<HashMap<String, String>>();
  ListFolder(SDFolder, false);
  ListFolder(LocalFolder, true);
  SimpleAdapter notes = new SimpleAdapter(this, list, R.layout.main_item_two_line_row, new String[] {"line1", "line2" }, new int[] {R.id.text1, R.id.text2 });
  setListAdapter(notes);
 }

 public void ListFolder(String FName, boolean isLocal)
 {
  Log.v("Path", FName);
  File SDFile = new File(FName);
  // See if it exists
  int i=0;
  // A missing folder, or one whose listing returns null or is empty, adds no rows.
  if (SDFile.exists())
  {
   // See if it has files...
   File[] file = SDFile.listFiles();
   if (file != null && file.length>0)
   {
    // Then add them to the list...
    int cnt = 0;
    // The first pass counts matches to size the array; the second pass walks the same array, so it
    // fills exactly cnt slots.
    for (File cf : file)
    {
     // Count only PDF files
     if (cf.getName().toLowerCase().endsWith(".pdf"))
      cnt++;
    }
    String[] files = new String[cnt];
    for (File cf : file)
    {
     // Add only PDF files
     if (cf.getName().toLowerCase().endsWith(".pdf"))
     {
      // Add with modified time first for sorting then split away later
      files[i] = (new DecimalFormat("000000000000")).format(cf.lastModified()) + "|";
      files[i] += cf.getName() + "|" + new Date(cf.lastModified()).toLocaleString() + " " + StrSize(cf.length());
      i++;
     }
    }
    RevStrComp rsc = new RevStrComp();
    // Descending string order puts the newest file first, but only within this folder, since each
    // folder is sorted on its own.
    Arrays.sort(files, rsc);
    for (String s : files)
    {
     // The regex "[|]" matches a literal pipe; row[0] is the timestamp used only for sorting,
     // row[1] the name, row[2] the date and size.
     String[] row = s.split("[|]");
     HashMap<String, String> item = new HashMap<String, String>();
     // The "*" is how onCreateContextMenu later tells a local file from an external one.
     if (isLocal)
      row[1] += "*";
     item.put("line1", row[1]);
     item.put("line2", row[2]);
     list.add(item);
    }
   }
  }
 }
 
 @Override
 public boolean onContextItemSelected(MenuItem item) {
   int id = item.getItemId();
   Log.e("MENU", (String)item.getTitle());
   Toast.makeText(this, item.getTitle() + " " + id, Toast.LENGTH_SHORT);
   // Item ids match those added in onCreateContextMenu: 1 view, 2 email, 3 delete, 5 move; 4
   // (Cancel) falls to default and does nothing.
   switch (item.getItemId()) {
     case 1:
       // Open the PDF viewer
       Intent i = new Intent(getApplicationContext(), viewPDF.class);
       // Pass the file name to view
       i.putExtra("FName", SelectedFile);
       // Start the actual activity
       startActivity(i);       
       break;
     case 2:
       Intent sendIntent = new Intent(Intent.ACTION_SEND);
       File f = new File(SelectedFile);
       String FName = f.getName();
       sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sending " + FName);
       sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + SelectedFile));
       sendIntent.setType("message/rfc822");
       startActivity(Intent.createChooser(sendIntent, "Email"));
       break;
     case 3:
       // The file is deleted only in the Yes callback, and FillList then rebuilds the rows so it
       // disappears from the list.
       new AlertDialog.Builder(this)
          .setTitle("Delete PDF...")
          .setMessage("Are you sure you want to delete this PDF file?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
            File f = new File(SelectedFile);
            f.delete();
            FillList();
           }
          })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
            // No play...
           }
          }).show();
       break;
     case 5:
       // Move phone file to SD card
       File f1 = new File(SelectedFile);
       // See if the file already exists on SD
       File F2 = new File(SDFolder + f1.getName());
       // A file of the same name already on external storage blocks the move, so it is never
       // overwritten.
       if (F2.exists())
       {
         new AlertDialog.Builder(this)
            .setTitle("Move PDF...")
            .setMessage("Unable to move, file exists on SD card already.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
              // Okay
             }
            }).show();
       }
       else
       {
         new AlertDialog.Builder(this)
            .setTitle("Move PDF...")
            .setMessage("Move to SD Card?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
              // Move file
              try {
               File f = new File(SelectedFile);
               // The source is deleted only after FileCopy returns without throwing; on any
               // exception it stays and the error text is shown.
               FileStuff.FileCopy(SelectedFile, SDFolder + f.getName());
               f.delete();
               FillList();
               Toast.makeText(me, "PDF moved to SD Card", Toast.LENGTH_SHORT).show();
              } catch (Exception e) {
          	   e.printStackTrace();
               Toast.makeText(me, "Unable to move: " + e.getMessage(), Toast.LENGTH_LONG).show();
              }
             }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
              // No play...
             }
            }).show();
       }
       break;
     default:
       break;
   }
   return super.onContextItemSelected(item);
 }
 
 /**
  * Used as the group id of every context menu item.
  */
 private static final int ADD_ITEM_ID = Menu.FIRST;

 @Override
 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
   super.onCreateContextMenu(menu, v, menuInfo);
   AdapterView.AdapterContextMenuInfo info;
   try {
     // Menus for a ListView row come with AdapterContextMenuInfo; any other type is logged and no
     // menu items are added.
     info = (AdapterView.AdapterContextMenuInfo) menuInfo;
   } catch (ClassCastException e) {
     Log.e("MENU", "bad menuInfo", e);
     return;
   }
   // SimpleAdapter's item id is the row position, so it indexes list directly.
   long id = getListAdapter().getItemId(info.position);
   HashMap<String, String> fileItem = list.get((int) id);
   SelectedFile = fileItem.get("line1");
   // Rebuilds the full path, e.g. "fax.pdf*" becomes LocalFolder + "fax.pdf" and "fax.pdf" becomes
   // SDFolder + "fax.pdf".
   boolean PhoneFile = SelectedFile.endsWith("*");
   if (PhoneFile)
    SelectedFile = LocalFolder + SelectedFile.substring(0, SelectedFile.length() - 1);
   else 
    SelectedFile = SDFolder + SelectedFile;
   Log.v("Menu", SelectedFile);
   menu.setHeaderTitle(fileItem.get("line1"));
   menu.add(ADD_ITEM_ID, 1, 0, "View");
   menu.add(ADD_ITEM_ID, 2, 0, "Email");
   menu.add(ADD_ITEM_ID, 3, 0, "Delete...");
   // Move is offered only for a local file when the external folder exists; otherwise the fourth
   // item is Cancel.
   if (PhoneFile && (new File(SDFolder)).exists())
    menu.add(ADD_ITEM_ID, 5, 0, "Move to SD Card");
   else
    menu.add(ADD_ITEM_ID, 4, 0, "Cancel");
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item)
 {
  return super.onOptionsItemSelected(item);
 }

 String StrSize(long size)
 {
  // E.g. 1572864 gives "1.5 MB"; 1536 gives "1 kb" through integer division; exactly 1024 is not
  // above 1024 and gives "1024 bytes".
  if (size>1024*1024)
   return new DecimalFormat("0.0").format(size/(1024.0*1024)) + " MB";
  else if (size>1024)
   return new DecimalFormat("0").format(size/1024) + " kb";
  else
   return size + " bytes";
 }

}
