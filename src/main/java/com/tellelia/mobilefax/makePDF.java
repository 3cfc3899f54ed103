/*
 * Builds a fax PDF from the photo files listed in main.Photos and posts it, with the recipient
 * number and sender preferences, to a fax web service, showing progress and the outcome on screen.
 * The Make button saves and checks the number and probes storage, then DoMakeThread runs WritePDF
 * and DoUpload on a worker thread and hands results back through runOnUiThread. WritePDF emits PDF
 * objects by hand through WritePDFLine, which keeps the running byte count PDFSize and the
 * per-object offset table xref that WriteXRef turns into the cross-reference section; WritePDF
 * resets these fields at the start of each build. NewUpload sends the PDF as a multipart form, and
 * the reply text left in wwwResp decides success or failure.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class makePDF extends Activity {

	/**
	 * Byte offset of each PDF object's header, indexed by object number; entry 0 is unused because
	 * object 0 is the free head of the xref table. With four fixed objects, four per page and one
	 * outline root, the highest index is 4 × pages + 5, so the 1000 slots cover up to 248 pages.
	 */
	private int[] xref = new int[1000];
	/**
	 * Last object number handed out; WritePDFLine with IsObject true pre-increments it, so the
	 * first object is 1.
	 */
	private int CurrentObjNo;
	/**
	 * Count of bytes written to the PDF so far, which is also the file offset of the next write;
	 * xref entries and startxref are taken from it.
	 */
	private int PDFSize;
	private CheckBox CHBdel;
	private CheckBox CHBCoversheet;
	private TextView LblProgess1;
	private TextView LblProgess2;
	private TextView LblProgess3;
	private TextView LblProgess4;
	private EditText EditFax;
	private Button BtnMake;
	private Button BtnCancel;
	/**
	 * Absolute path of the PDF being built, set by setFileName to Fax.pdf under the PDF folder.
	 */
	String PDFFile;
	ProgressDialog myProgressDialog = null;

	/**
	 * Parent of the app's files directory, with a trailing slash; photos are read from its files/
	 * subfolder and the PDF goes to its PDF/ subfolder.
	 */
	String LocalFolder;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		// Defaults to lite mode when the starting intent carries no IsLite extra; lite mode blocks
		// coversheets, forces the free service type and adds a confirmation notice after a send.
		IsLite = getIntent().getBooleanExtra("IsLite", true);

		LocalFolder = getFilesDir().getParent() + "/";

		setContentView(R.layout.make);

		findViews();
		// Deleting the photos after a successful send is on by default.
		CHBdel.setChecked(true);

		// setup PDF file name
		setFileName();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Probes a folder by creating a file named after the current millisecond time and deleting it
	 * again; any exception, or the file not appearing, counts as not writable.
	 */
	boolean IsWritable(String Folder) {
		try {
			String RandName = (new Date().getTime()) + ".tmp";
			File f = new File(Folder + "/" + RandName);
			f.createNewFile();
			if (f.exists()) {
				f.delete();
				return true;
			} // if
			return false;
		} catch (Exception ex) {
			return false;
		} // catch
	} // IsWritable

	/**
	 * Creates the PDF folder if needed and removes any Fax.pdf left from an earlier run before the
	 * next build writes it again.
	 */
	private void setFileName() {
		String Path = LocalFolder + "PDF/";
		File f = new File(Path);
		f.mkdirs();
		PDFFile = Path+ "Fax.pdf";
		if (new File(PDFFile).exists())
			new File(PDFFile).delete();
	} // setFileName

	void findViews() {
		BtnCancel = (Button) findViewById(R.id.BtnCancel);
		BtnMake = (Button) findViewById(R.id.BtnMake);
		CHBdel = (CheckBox) findViewById(R.id.CHBDel);
		CHBCoversheet = (CheckBox) findViewById(R.id.CHBCover);
		// In lite mode a checked coversheet box is refused with a notice and unchecked again; the
		// unchecking calls this listener once more with isChecked false, which does nothing, so it
		// does not loop.
		CHBCoversheet
		    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView,
				    boolean isChecked) {
				if (IsLite && isChecked) {
				    new AlertDialog.Builder(makePDF.this)
					    .setTitle("Mobile Fax...")
					    .setMessage(
						    "Coversheets are not available in the free version.")
					    .setPositiveButton("OK",
						    new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int whichButton) {
							}
						    }).show();
				    CHBCoversheet.setChecked(false);
				}

			    }
			});
		LblProgess1 = (TextView) findViewById(R.id.LblProgress1);
		LblProgess2 = (TextView) findViewById(R.id.LblProgress2);
		LblProgess3 = (TextView) findViewById(R.id.LblProgress3);
		LblProgess4 = (TextView) findViewById(R.id.LblProgress4);
		EditFax = (EditText) findViewById(R.id.editFax);
		// Only the last setText below takes effect, so the field shows the saved LastFax number or
		// is empty when none was saved.
		EditFax.setText("5550100001");
		EditFax.setText("5550100002");
		
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(getBaseContext());
		EditFax.setText(prefs.getString("LastFax", ""));

		BtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The number is stored as LastFax before validation, so even a rejected entry comes back
		// next time; then the number is checked, then the PDF folder is probed, and only when both
		// pass does the build start.
		BtnMake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save the fax # as last used
				SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("LastFax", EditFax.getText().toString());
				ed.commit();

				Log.v("FileName", PDFFile);

				// check the fax number
				if (isBadNumber(EditFax.getText().toString())) {
				    String Mess = EditFax.getText().toString()
					    + " is not a valid US/Canada fax number.";
				    // Inputs shorter than three characters get a generic prompt instead of echoing
				    // the entry.
				    if (EditFax.getText().toString().length() < 3)
					Mess = "Please enter a valid recipient fax number.";
				    new AlertDialog.Builder(makePDF.this)
					    .setTitle("Mobile Fax...")
					    .setMessage(Mess)
					    .setPositiveButton("OK",
						    new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int whichButton) {
							}
						    }).show();
				} else if (!IsWritable(LocalFolder + "PDF/"))
				    new AlertDialog.Builder(makePDF.this)
					    .setTitle("Mobile Fax...")
					    .setMessage(
						    "Unable to write to " + LocalFolder)
					    .setPositiveButton("OK",
						    new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int whichButton) {
							}
						    }).show();
				else
				    DoMakeThread();
			}
		});
	} // findViews

	void ShowMess(String Mess) {
		new AlertDialog.Builder(makePDF.this)
			.setTitle("Mobile Fax...").setMessage(Mess)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	} // ShowMess

	// a valid number has 10 digits, or 11 with a leading 1
	boolean isBadNumber(String What) {
		// Formatting is stripped first, so (555) 010-0001 yields ten digits and passes, while
		// eleven digits pass only when the first is 1; any other count, such as a 7-digit local
		// number, is rejected.
		String Nums = NumbersOnly(What);
		Log.v("Check Number", Nums);
		if (Nums.length() == 10)
			return false; // ok
		// handle leading 1
		if (Nums.length() == 11)
			if (Nums.substring(0, 1).equalsIgnoreCase("1"))
				return false; // ok
		return true;
	}

	// only keep digits
	String NumbersOnly(String What) {
		// Each character is kept only when Integer.parseInt accepts it alone, so spaces, brackets,
		// dashes and plus signs are dropped; e.g. +1 (555) 010-0002 becomes 15550100002.
		String res = "";
		int i;
		for (i = 0; i < What.length(); i++) {
			String digit = What.substring(i, i + 1);
			try {
				Integer.parseInt(digit);
				res += digit;
			} catch (Exception e) { /* a non digit */
			}
		}
		return res;
	}

	/**
	 * Runs the build and upload off the UI thread; both buttons stay disabled until the worker
	 * posts its result, so no second build is started from this screen meanwhile.
	 */
	private void DoMakeThread() {
		BtnMake.setEnabled(false);
		BtnCancel.setEnabled(false);
		// reset text
		ProgressLevel = 0;
		// ProgressLevel restarts at zero so the first UpdateProgress post bolds the first label,
		// and wwwResp is cleared so an earlier SUCCESS reply cannot carry over.
		wwwResp = "";
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(getBaseContext());
		String ServiceType = "free";
		if (!IsLite) ServiceType = "premium";
		// Same rules NewUpload uses for the servicetype field: free in lite mode, premium
		// otherwise, prepaid when the PrefAccount preference is also set.
		if (!IsLite && prefs.getBoolean("PrefAccount", false)) ServiceType = "prepaid";
		LblProgess4.setText("Sending fax ("+ServiceType+" account)...");
		new Thread() {
		    public void run() {
			try {
			    // Each UpdateProgress post advances ProgressLevel by one: this one bolds the first
			    // label during the PDF build, the next bolds the second during upload, and
			    // NewUpload posts the third after the file is sent.
			    runOnUiThread(UpdateProgress);
			    WritePDF(PDFFile);
			    runOnUiThread(UpdateProgress);
			    DoUpload();
			    // Setting 99 before the last post makes it count to 100, which matches none of the
			    // three labels and returns them all to normal.
			    ProgressLevel = 99;
			    runOnUiThread(UpdateProgress);
			} catch (Exception e) { // Bad error
			    // Exceptions from WritePDF land here; the message becomes the response text so the
			    // failure branch shows it, after a five-second pause on the worker thread.
			    wwwResp = e.getMessage() == null ? e.toString() : e.getMessage();
			    try { sleep(5000); } catch (InterruptedException e1) { e1.printStackTrace(); }
			}

			// Success is decided only by the response text starting with SUCCESS; the reference
			// shown is the text after that word and one separator character, e.g. SUCCESS:4711
			// shows 4711.
			runOnUiThread(new Runnable() {
			    public void run() {
				String SucStr = "SUCCESS";
				if (wwwResp.startsWith(SucStr)) {
				    LblProgess4.setText("Send succeeded!\nRef: "
					    + wwwResp
						    .substring(SucStr.length() + 1));
				    BtnCancel.setText("Close");
				    // Photo removal and the fax-date record happen only on success.
				    if (CHBdel.isChecked())
					main.me.DeleteAll();
				    AddFaxToDateList();
				    if (IsLite) ShowMess("Your fax has been accepted - you will now receive an email with a confirm link.  Once you click on this link the fax will be sent.\n\nThe premium version does not require this step.");
				} else {
				    LblProgess4.setText("Send fail:\n" + wwwResp);
				    // On failure Make is enabled again so the user can retry; Cancel is re-enabled
				    // in both cases.
				    BtnMake.setEnabled(true);
				}
				BtnCancel.setEnabled(true);
			    }// run
			});
		    }// run
		}.start();
	} // DoMakeThread
	
	/**
	 * Keeps the times of the last four sends as a shift register, Fax0 newest through Fax3 oldest,
	 * dropping the old Fax3. Each get reads the committed values, not the pending edits, so the
	 * order of the puts does not matter.
	 */
	void AddFaxToDateList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = prefs.edit();
		Date d = new Date();
		ed.putLong("Fax3", prefs.getLong("Fax2", 0));
		ed.putLong("Fax2", prefs.getLong("Fax1",0));
		ed.putLong("Fax1", prefs.getLong("Fax0",0));
		ed.putLong("Fax0", d.getTime());
		ed.commit();
		
	} // AddFaxToDateList

	/**
	 * NewUpload catches its own exceptions and returns their message, so wwwResp gets either the
	 * server reply or an error text.
	 */
	public void DoUpload() {
		try {
			wwwResp = NewUpload(PDFFile,
			"https://fax.examplesoft.example/sendfax.aspx");
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // DoUpload

	void ShowMess(String Title, String Mess) {
		new AlertDialog.Builder(makePDF.this).setTitle(Title)
			.setMessage(Mess).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,
					    int whichButton) {
				    }
				}).show();

	} // ShowMess

	/**
	 * Object numbers are fixed by position: 1 catalog, 2 info, 3 page tree, 4 font, then four per
	 * page i numbered 4i+1 page, 4i+2 content stream, 4i+3 image, 4i+4 outline entry, and last the
	 * outline root at 4 × pages + 5. The hard-coded references below depend on this, so every
	 * object header must go through the IsObject overload in exactly this order.
	 */
	public void WritePDF(String FName) throws IOException {
		int i;
		// State from any earlier build is cleared first, since offsets and object numbers
		// accumulate in fields.
		for (i = 0; i < 1000; i++)
			xref[i] = 0;
		CurrentObjNo = 0;
		PDFSize = 0;
		int Pages = main.Photos.length;
		// US Letter in points; landscape photos swap the two.
		int PDFWidth = 612;
		int PDFHeight = 792;
		FileOutputStream writer = new FileOutputStream(FName);
		WritePDFLine(writer, "%PDF-1.2 ");

		// catalog
		WritePDFLine(writer, "1 0 obj", true);
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Catalog");
		// For two photos this is 13: objects 5 to 12 belong to the pages and 13 is the outline
		// root written after the loop.
		int OutLinesObj = main.Photos.length * 4 + 5; // 5 + 4 per page
		WritePDFLine(writer, "/Outlines " + OutLinesObj + " 0 R");
		WritePDFLine(writer, "/Pages 3 0 R");
		WritePDFLine(writer, "/PageMode /UseOutlines");
		WritePDFLine(writer, "/PageLayout /OneColumn");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");

		// info
		WritePDFLine(writer, "2 0 obj", true);
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Producer (Examplesoft Mobile Fax)");
		WritePDFLine(writer, "/Author ()");

		// formatted date - yyyyMMddHHmmss
		SimpleDateFormat dfrmt = new SimpleDateFormat("yyyyMMddHHmmss");
		// CreationDate and ModDate share one timestamp in the PDF D:yyyyMMddHHmmss form.
		String NowDate = dfrmt.format(new Date());
		WritePDFLine(writer, "/CreationDate (D:" + NowDate + ")");
		WritePDFLine(writer, "/Creator (www.examplesoft.example)");
		WritePDFLine(writer, "/Keywords ()");
		WritePDFLine(writer, "/Subject ()");
		WritePDFLine(writer, "/Title ()");
		WritePDFLine(writer, "/ModDate (D:" + NowDate + ")");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");

		// pages
		WritePDFLine(writer, "3 0 obj", true);
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Pages");
		// Page objects are 4i+1, so three photos give Kids [5 0 R 9 0 R 13 0 R ].
		String KidsPages = "5 0 R "; // 1st page
		for (i = 2; i <= Pages; i++)
			KidsPages += (i * 4 + 1) + " 0 R ";
		WritePDFLine(writer, "/Kids [" + KidsPages + "]");
		WritePDFLine(writer, "/Count " + Pages);
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");

		// font
		WritePDFLine(writer, "4 0 obj", true);
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Font");
		WritePDFLine(writer, "/Subtype /Type1");
		WritePDFLine(writer, "/Encoding /WinAnsiEncoding");
		WritePDFLine(writer, "/FirstChar 32");
		WritePDFLine(writer, "/LastChar 255");
		WritePDFLine(writer, "/BaseFont /Helvetica-Bold");
		WritePDFLine(writer, "/Name /F0");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");

		// Images are named Page001, Page002 and so on, linking each page's XObject entry and
		// content stream to its image.
		NumberFormat ThreeDec = new DecimalFormat("000");

		// Pages - Resources,Contents
		for (i = 1; i <= Pages; i++) {
			Rect PageSize = GetPictureSize(main.Photos[i - 1]);
			int W = PageSize.right;
			int H = PageSize.bottom;

			int PageWidth = PDFWidth; // Letter
			// A photo wider than tall gets a landscape 792 × 612 page; square and portrait photos
			// get 612 × 792.
			if (W > H)
				PageWidth = PDFHeight; // landscape
			int PageHeight = PDFHeight;
			if (W > H)
				PageHeight = PDFWidth;

			// Page Resources
			WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true);
			WritePDFLine(writer, "<<");
			WritePDFLine(writer, "/Type /Page");
			WritePDFLine(writer, "/Parent 3 0 R");
			WritePDFLine(writer, "/MediaBox [0 0 " + PageWidth + " "
				+ PageHeight + " ]");
			WritePDFLine(writer, "/Resources <<");
			WritePDFLine(writer, "/Font <<\r\n/F0 4 0 R\r\n>>");
			WritePDFLine(writer, "/XObject <<\r\n" + "/Page"
				+ ThreeDec.format(i) + " " + (CurrentObjNo + 2)
				+ " 0 R\r\n>>");
			WritePDFLine(writer, "/ProcSet [/PDF /Text /ImageC ]");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "/Contents " + (CurrentObjNo + 1)
				+ " 0 R");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "endobj");

			// Page Contents
			WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true);
			// find our mapping
			int BorderX;
			int BorderY;
			// Fits the image inside the page with its aspect ratio kept and centres it. Example: a
			// 1600 × 1200 photo on a 792 × 612 page has ratio 1.333 against 1.294, so it fills the
			// width; its height is 792 × 1200 / 1600 = 594 and BorderY is (612 − 594) / 2 = 9.
			if (((float) W / H) > ((float) PageWidth / PageHeight)) {
			    // an image wider in shape than its page
			    // full width with border
			    BorderX = 0;
			    int PicHeight = (PageWidth * H) / W;
			    BorderY = (PageHeight - PicHeight) / 2;
			} else { // full height with border
			    BorderY = 0;
			    // Example: 1200 × 1600 on 612 × 792 gives width 792 × 1200 / 1600 = 594 and
			    // BorderX = (612 − 594) / 2 = 9.
			    int PicWidth = (PageHeight * W) / H;
			    BorderX = (PageWidth - PicWidth) / 2;
			}
			int BoxWidth = PageWidth - BorderX * 2;
			int BoxHeight = PageHeight - BorderY * 2;
			String vbLf = "\n";
			String CommandStr = "/F0 10 Tf";
			CommandStr += vbLf;
			CommandStr += "q";
			CommandStr += vbLf;
			// An image XObject occupies the unit square, so the cm matrix scales it to the box
			// size and moves it to the border offset; q and Q keep the transform local to this
			// drawing.
			CommandStr += (BoxWidth + " 0 0 " + BoxHeight + " " + BorderX
				+ " " + BorderY + " cm");
			CommandStr += vbLf;
			CommandStr += ("/Page" + ThreeDec.format(i) + " Do Q");
			CommandStr += vbLf;
			WritePDFLine(writer, "<<");
			// Length counts only the command text; the CRLF that WritePDFLine appends after it
			// comes before endstream.
			WritePDFLine(writer, "/Length " + CommandStr.length());
			WritePDFLine(writer, "/Filter []");
			WritePDFLine(writer, ">>");

			WritePDFLine(writer, "stream");
			WritePDFLine(writer, CommandStr);
			WritePDFLine(writer, "endstream");
			WritePDFLine(writer, "endobj");

			// Picture
			WritePicture(writer, main.Photos[i - 1], i, PageSize);
			// Outline
			WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true);
			WritePDFLine(writer, "<<");
			WritePDFLine(writer, "/Count 0");
			WritePDFLine(writer, "/Title (Page " + i + ")");
			// The outline entry is now CurrentObjNo (4i+4), so -3 is this page object, and -4 and
			// +4 are the previous and next outline entries; the first has no Prev and the last no
			// Next.
			WritePDFLine(writer, "/Dest [" + (CurrentObjNo - 3) + " 0 R"
				+ " /XYZ 0 " + PageHeight + " 1 ]");
			if (i > 1)
				WritePDFLine(writer, "/Prev " + (CurrentObjNo - 4) + " 0 R");
			if (i < Pages)
				WritePDFLine(writer, "/Next " + (CurrentObjNo + 4) + " 0 R");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "endobj");
		} // repeat
		// Outlines (Bookmarks)

		WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true);
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Outlines");
		WritePDFLine(writer, "/Count " + Pages);
		// Object 8 is the first page's outline entry; Last is the entry just before this root.
		WritePDFLine(writer, "/First 8 0 R");
		WritePDFLine(writer, "/Last " + (CurrentObjNo - 1) + " 0 R");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");

		// XRef
		WriteXRef(writer);
		writer.flush();
		writer.close();

	} // WritePDF

	/**
	 * The increment makes CurrentObjNo one past the highest object, which is the entry count
	 * including free entry 0; e.g. one photo gives objects 1 to 9 and a section header of 0 10.
	 */
	private void WriteXRef(FileOutputStream writer) throws IOException {
		CurrentObjNo++; // don't add an addn obj for this
		// startxref must give the offset of the xref keyword, which is the byte count before it is
		// written.
		int StartXRef = PDFSize;
		int i;
		WritePDFLine(writer, "xref");
		// start with 0 !, one object called xref !
		WritePDFLine(writer, "0 " + (CurrentObjNo));
		WritePDFLine(writer, "0000000000 65535 f");
		NumberFormat TenDec = new DecimalFormat("0000000000");
		for (i = 1; i < CurrentObjNo; i++) {
			WritePDFLine(writer, TenDec.format(xref[i]) + " 00000 n");
		}
		WritePDFLine(writer, "trailer");
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Size " + (CurrentObjNo));
		WritePDFLine(writer, "/Root 1 0 R");
		WritePDFLine(writer, "/Info 2 0 R");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "startxref");
		WritePDFLine(writer, StartXRef + "");
		WritePDFLine(writer, "%%EOF");
		WritePDFLine(writer, "");
	} // writeXRef

	/**
	 * Embeds a photo file unchanged as a DCTDecode (JPEG) image stream, so the file must already
	 * hold JPEG data; width and height come from picsize.
	 */
	private void WritePicture(FileOutputStream writer, String FName,
		int PageNo, Rect picsize) throws IOException {
		NumberFormat ThreeDec = new DecimalFormat("000");

		WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true);
		WritePDFLine(writer, "<<");

		// LocalFolder + files/ is the app's files directory, the same file openFileInput opens
		// below.
		File f = new File(LocalFolder + "files/" + FName);
		if (f.exists()) {
			long FSize = f.length();

			// Length uses the file size, matching the bytes copied into the stream.
			WritePDFLine(writer, "/Length " + FSize);
			WritePDFLine(writer, "/Path " + f.getAbsolutePath());
			WritePDFLine(writer, "/Type /XObject");
			WritePDFLine(writer, "/Subtype /Image");
			WritePDFLine(writer, "/Width " + picsize.right);
			WritePDFLine(writer, "/Height " + picsize.bottom);
			WritePDFLine(writer, "/ColorSpace /DeviceRGB");
			WritePDFLine(writer, "/BitsPerComponent 8");
			WritePDFLine(writer, "/Filter /DCTDecode");
			WritePDFLine(writer, "/Name /Page" + ThreeDec.format(PageNo));
			WritePDFLine(writer, ">>");

			// stream
			WritePDFLine(writer, "stream");
			// read in and send
			// fname is app internal
			byte[] buffer = new byte[4096];
			try {
				FileInputStream from = openFileInput(FName);
				while (true) {
					int bytesRead = from.read(buffer);
					if (bytesRead == -1)
						break;
					writer.write(buffer, 0, bytesRead);
				}
				from.close();
				// PDFSize is advanced by the file size because these bytes bypass WritePDFLine.
				PDFSize += FSize;
			} // try
			catch (Exception ex) {
				// A failed copy writes a marker and rethrows, so WritePDF stops and the worker
				// reports the message.
				WritePDFLine(writer, "--Error");
				throw ex;
			}

			// The leading CRLF ends the raw image data, since the copy adds no line break of its
			// own.
			WritePDFLine(writer, "\r\nendstream");

			WritePDFLine(writer, "endobj");
		} else
			WritePDFLine(writer, "unable to find " + FName + " ("
				+ f.getAbsolutePath() + ")");

		// A name ending in .2 has its file removed once it has been embedded.
		if (FName.endsWith(".2")) {
			// delete fname file
			f.delete();
			String s = FName.substring(0, FName.length() - 3);
			f = new File(LocalFolder + "files/" + s);
		}
	} // WritePicture

	/**
	 * Width and height come from a preference stored under the photo's file name as WxH, e.g.
	 * 1600x1200; otherwise the file is decoded to measure it, and failing that a default from the
	 * PrefQual setting is used.
	 */
	private Rect GetPictureSize(String FName) {
		// return width and height, in that order
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String s = prefs.getString(FName, "");
		String Q = prefs.getString("PrefQual", "Q1");
		// try string first
		Integer W = 0, H = 0;
		if (s.contains("x")) {
			String[] ss = s.split("x");
			W = Integer.parseInt(ss[0]);
			H = Integer.parseInt(ss[1]);
		} // if
		// find real size if needed
		File f = new File(getFilesDir()+"/"+FName);
		// Decoding runs only when the preference gave no size; Error is also caught, so a bitmap
		// too large for memory falls through to the default size instead of ending the build.
		if (f.exists())
		 if (W == 0 || H == 0){
		// get dimension
		try {
		 try {
			 FileInputStream fileStream = new FileInputStream(getFilesDir()+"/"+FName); 
			 Bitmap bm;
			 try { bm = BitmapFactory.decodeStream(fileStream); } finally { fileStream.close(); }
			 W = bm.getWidth();
			 H = bm.getHeight();
			 bm.recycle();
		 } catch (Exception e) {e.printStackTrace();}
		} catch (Error e) { e.printStackTrace(); }			
		} // if missing
		// answer right or wrong from here on
		if (W == 0 || H == 0) {
			// The fallback takes the height for the chosen quality and a 3:4 width, e.g. height
			// 800 gives width 600.
			if ("Q1".equals(Q)) H=main.Q1_size; 
			else if ("Q2".equals(Q)) H=main.Q2_size; else H=main.Q3_size;
			W=(int)(H*0.75);
		}
		// Rect right holds the width and bottom the height; callers read only those two fields.
		return new Rect(0, 0, W, H);
	} // GetPictureSize

	/**
	 * Records the current byte count as this object's offset before writing its header, so the
	 * xref entry points at the N 0 obj line.
	 */
	public void WritePDFLine(FileOutputStream writer, String what,
		boolean IsObject) throws IOException {
		// add xref is needed
		if (IsObject)
			xref[++CurrentObjNo] = PDFSize;
		WritePDFLine(writer, what);
	}

	private static final String RETCHAR = "\r\n";

	/**
	 * Every line ends with CRLF, and PDFSize grows by the character count, which matches the bytes
	 * written while the text is single-byte.
	 */
	public void WritePDFLine(FileOutputStream writer, String what)
		throws IOException {
		String s = what + RETCHAR;
		writer.write(s.getBytes());
		PDFSize += s.length();
	}

	/**
	 * Opens a plain socket to port 80 of a fixed host with a 90-second connect timeout and closes
	 * it at once; failures are only printed.
	 */
	void Upload3(String fName, String urlString) {
		InetSocketAddress myAdd = new InetSocketAddress(
			"http://www.google.com", 80);
		Socket sc = new Socket();
		try {
			sc.bind(null);
			sc.connect(myAdd, 90000);
			sc.getOutputStream();
			sc.close();
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}// Upload3

	/**
	 * Builds one multipart part: the --boundary line, the Content-Disposition header naming the
	 * field, a blank line, then the value and CRLF; the next part's boundary line closes it.
	 */
	String AddField(String FName, String FValue, String boundary) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		return twoHyphens+boundary
			+ lineEnd
			+ "Content-Disposition: form-data; name=\""
			+ FName
			+ "\""
			+ lineEnd
			+ lineEnd
			+ FValue
			+ lineEnd; 
	} // AddField
	
	boolean IsLite, IsPhone;

	/**
	 * Posts the file at fName to urlString as multipart/form-data with boundary *****: sender
	 * fields from preferences, the recipient digits, service type, prepaid credentials when
	 * needed, the coversheet flag and device ID, then the PDF as faxfile and the closing boundary.
	 * Returns the whole response body as text, or an exception message on failure.
	 */
	String NewUpload(String fName, String urlString) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		String Tag = "HTTP1";
		String resp = "";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;

		try{
			File f = new File(fName);

			// ------------------ CLIENT REQUEST

			HttpURLConnection conn = (HttpURLConnection) (new URL(urlString))
				.openConnection();
			// 90-second read timeout while waiting for the server's reply.
			conn.setReadTimeout(90000);
			// Allow Inputs & Outputs
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// Enable POST method
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn
				.getOutputStream());

			// send fields
			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
			String ServiceType = "free";
			if (!IsLite) ServiceType = "premium";
			if (!IsLite && prefs.getBoolean("PrefAccount", false))
				ServiceType = "prepaid";
			// writeBytes keeps only the low eight bits of each char, so field values go out as
			// single bytes.
			dos.writeBytes(AddField("sendername", prefs.getString("PrefName", ""), boundary));
			dos.writeBytes(AddField("senderemail", prefs.getString("PrefEmail", ""), boundary));
			dos.writeBytes(AddField("receivername", "Recipient", boundary));
			dos.writeBytes(AddField("receiverfax", NumbersOnly(EditFax.getText().toString()), boundary));
			dos.writeBytes(AddField("faxcontenttype", "file", boundary));
			dos.writeBytes(AddField("servicetype", ServiceType, boundary));
			
			// send account info
			if (ServiceType.equalsIgnoreCase("prepaid")) {
			    dos.writeBytes(AddField("prepaidaccountno", prefs.getString("PrefAccountEmail", ""), boundary));
			    dos.writeBytes(AddField("prepaidaccountpin", prefs.getString("PrefPW", ""), boundary));
			} // if
			if (CHBCoversheet.isChecked())
				dos.writeBytes(AddField("faxcoverpage", "true", boundary));
			else
			    dos.writeBytes(AddField("faxcoverpage", "false", boundary));
			// send device ID
			dos.writeBytes(AddField("deviceID", prefs.getString("PrefID", "123456"), boundary));
			// The device ID falls back to 123456 when PrefID is unset, both in the field and in
			// this log line.
			Log.v(Tag, "Device ID: " + prefs.getString("PrefID", "123456"));
			
			// send fax file
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos
				.writeBytes("Content-Disposition: form-data; name=\"faxfile\";filename=\""
					+ f.getName() + "\"" + lineEnd);
			dos.writeBytes("Content-Type: application/pdf" + lineEnd);
			dos.writeBytes(lineEnd);

			Log.e(Tag, "Headers are written");
			// create a buffer of maximum size
			FileInputStream fileInputStream = new FileInputStream(f);
			bytesAvailable = fileInputStream.available();

			// Chunks are sized by available(), capped at 2048 bytes; once available() reports 0
			// the next read asks for zero bytes and returns 0, which ends the loop. An empty file
			// sends no data.
			bufferSize = Math.min(bytesAvailable, 2048);
			buffer = new byte[bufferSize];

			// read file and write it into form...
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			
			int totalBytes = 0;
			while (bytesRead > 0) {
				totalBytes+=bytesRead;
				dos.write(buffer, 0, bufferSize);

				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, 2048);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				Log.e(Tag, totalBytes + " written");
			}

			// close streams
			fileInputStream.close();

			dos.writeBytes(lineEnd);
			// The closing boundary carries two extra hyphens, marking the last part.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			Log.e(Tag, "File is written");
			dos.flush();
			
			Log.e(Tag, "Size: " + dos.size());
			// Third progress post: the file has been sent and the reply is awaited.
			runOnUiThread(UpdateProgress);

			// ------------------ read the SERVER RESPONSE
			InputStream responseStream = conn.getInputStream();

			// The body is read one byte at a time into a growable buffer until end of stream, then
			// decoded with the platform default charset.
			BufferedInputStream bis = new BufferedInputStream(responseStream);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			/* Convert the Bytes read to a String. */
			resp = new String(baf.toByteArray());
			dos.close();
			conn.disconnect();
		} catch (Exception e) {
			Log.e(Tag, "error: " + e.getMessage(), e);
			// Exceptions without a message fall back to toString, so the failure text names at
			// least the exception class.
			resp = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		return resp;
	} // NewUpload

	/**
	 * Runs on the UI thread; bolds the label matching the new ProgressLevel and resets the other
	 * two, so levels outside 1 to 3 leave all three normal.
	 */
	Runnable UpdateProgress = new Runnable() {
		public void run() {
			ProgressLevel++;

			// bold the one we are on
			if (ProgressLevel == 1)
				LblProgess1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			else
			    LblProgess1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			if (ProgressLevel == 2)
			    LblProgess2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			else
			    LblProgess2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			if (ProgressLevel == 3)
			    LblProgess3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			else 
			    LblProgess3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		} // run
	}; // UpdateProgress

	/**
	 * Posts a file with Apache HttpClient as a chunked raw body with its name in a header, using
	 * text/plain for .txt or .log names and binary/octet-stream otherwise; status and a missing
	 * body are only logged, and the connection manager is shut down in every case.
	 */
	public void OldUpload(String filepath) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient
				.getParams()
				.setParameter("http.socket.timeout", new Integer(90000));
			HttpPost post = new HttpPost(new URI(
				"http://www.examplesoft.example/uploader.php"));
			FileEntity entity;
			File file = new File(filepath);

			if ((filepath.substring(filepath.length() - 3, filepath.length()))
				.equalsIgnoreCase("txt")
				|| (filepath
					.substring(filepath.length() - 3, filepath.length()))
					.equalsIgnoreCase("log")) {
				entity = new FileEntity(file, "text/plain; charset=\"UTF-8\"");
				entity.setChunked(true);
			} else {
				entity = new FileEntity(file, "binary/octet-stream");

			}

			entity.setChunked(true);
			post.setEntity(entity);
			post.addHeader("name", file.getName());
			Log.v("HTTP", "Filename:" + file.getName());

			HttpResponse response = httpClient.execute(post);

			if (response.getStatusLine().getStatusCode() != 200)
				Log.e("HTTP",
					"--------Error--------Response Status line code:"
						+ response.getStatusLine());
			else
				Log.v("HTTP", "Status line code:" + response.getStatusLine());

			HttpEntity resEntity = response.getEntity();
			if (resEntity == null)
				Log.e("HTTP", "---------Error No Response !!!-----");

		} catch (Exception ex) {
			Log.e("HTTP", "---------Error-----" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	} // OldUpload

	/**
	 * Written by the worker thread and read by UI-thread runnables: ProgressLevel selects the bold
	 * label, and wwwResp holds the server reply or error text.
	 */
	int ProgressLevel;
	String wwwResp;
} // class makePDF
