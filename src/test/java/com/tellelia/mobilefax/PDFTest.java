/*
 * Checks the PDF list and viewer under Robolectric, using PDFs that makePDF's own WritePDF writes.
 * Each test gets a fresh home screen, an SD-card PDF folder, and a path for a PDF in the app's own
 * PDF folder. writePDF sets main.Photos directly and writes page files of the given sizes.
 * openList writes two SD-card PDFs and one phone PDF, then opens the list from the home screen's
 * button. menu and titles work a row's long-press menu by item title, so the tests do not depend
 * on item positions.
 */
package com.tellelia.mobilefax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PDFTest {

	main Home;
	File SD;
	File Phone;

	@Before
	public void startHome() {
		Home = PageFiles.startFresh();
		SD = new File(Environment.getExternalStorageDirectory(), "PDF");
		SD.mkdirs();
		// The phone PDF sits in the PDF folder beside the files folder, not in the SD folder.
		Phone = new File(Home.getFilesDir().getParent(), "PDF/Fax.pdf");
	}

	/** Writes a PDF of pages of the given sizes with makePDF's own WritePDF. */
	makePDF writePDF(File f, int... Sizes) throws Exception {
		// Built without an intent, because WritePDF is called directly and reads its pages from
		// main.Photos.
		makePDF m = Robolectric.buildActivity(makePDF.class).setup().get();
		// Sizes holds width and height pairs: 60, 80, 120, 50 gives two pages, 60x80 and 120x50.
		// An odd last value is ignored.
		main.Photos = new String[Sizes.length / 2];
		for (int i = 0; i < main.Photos.length; i++) {
			main.Photos[i] = "pic_00" + (i + 1) + ".jpg";
			PageFiles.write(Home, main.Photos[i], Sizes[2 * i], Sizes[2 * i + 1]);
		}
		m.WritePDF(f.getPath());
		return m;
	}

	PDFList openList() throws Exception {
		writePDF(new File(SD, "Old.pdf"), 60, 80);
		// Old.pdf gets an older fixed modification time, so New.pdf sorts above it.
		new File(SD, "Old.pdf").setLastModified(1700000000000L);
		writePDF(new File(SD, "New.pdf"), 60, 80);
		writePDF(Phone, 60, 80);
		Home.BtnPDFs.performClick();
		PDFList l = Robolectric.buildActivity(PDFList.class, shadowOf(Home).getNextStartedActivity()).setup().get();
		// The list fills through the main looper, so the looper is idled before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	String row(PDFList l, int i, String Line) {
		// Each adapter item is a map that holds a row's two text lines under the keys line1 and
		// line2.
		return ((HashMap<?, ?>) l.getListAdapter().getItem(i)).get(Line).toString();
	}

	/** Long-presses a row and picks an item of its menu by title. */
	static void menu(PDFList l, int Row, String Item) {
		l.getListView().getChildAt(Row).performLongClick();
		// The long-press opens a list dialog, and the item is clicked at the index of its title.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(titles().indexOf(Item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The items of the menu that is open. */
	static List<String> titles() {
		ListAdapter a = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			t.add(((MenuItem) a.getItem(i)).getTitle().toString());
		return t;
	}

	@Test
	public void listShowsSdCardThenPhonePdfsNewestFirst() throws Exception {
		PDFList l = openList();
		assertEquals(3, l.getListAdapter().getCount());
		// SD-card PDFs come first, newest first. The phone PDF follows, with * after its name and
		// its size at the end of its second line. Old.pdf's second line shows the year of its set
		// time.
		assertEquals("New.pdf", row(l, 0, "line1"));
		assertEquals("Old.pdf", row(l, 1, "line1"));
		assertEquals("Fax.pdf*", row(l, 2, "line1"));
		assertTrue(row(l, 2, "line2").endsWith(" " + l.StrSize(Phone.length())));
		assertTrue(row(l, 1, "line2").contains("2023"));

		// With the folder setting written with slashes, a fresh list still finds all three PDFs.
		PreferenceManager.getDefaultSharedPreferences(l).edit().putString("PrefLoc", "/PDF/").commit();
		l = Robolectric.buildActivity(PDFList.class).setup().get();
		assertEquals(3, l.getListAdapter().getCount());
	}

	@Test
	public void rowMenuViewsAndEmailsAPdf() throws Exception {
		PDFList l = openList();
		// View passes the file path to viewPDF as FName. Email offers a chooser around a SEND
		// intent that carries the subject and a stream URI for the phone file.
		menu(l, 0, "View");
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals(viewPDF.class.getName(), i.getComponent().getClassName());
		assertEquals(new File(SD, "New.pdf").getPath(), new File(i.getStringExtra("FName")).getPath());

		menu(l, 2, "Email");
		i = shadowOf(l).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent Send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, Send.getAction());
		assertEquals("Sending Fax.pdf", Send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Phone.getPath(), ((Uri) Send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void rowMenuDeletesOnYesOnly() throws Exception {
		PDFList l = openList();
		menu(l, 1, "Delete...");
		// No keeps the file. Yes deletes it and leaves two rows.
		PageFiles.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(SD, "Old.pdf").exists());
		menu(l, 1, "Delete...");
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(SD, "Old.pdf").exists());
		assertEquals(2, l.getListAdapter().getCount());
	}

	@Test
	public void phonePdfMovesToTheSdCardUnlessItsNameIsThere() throws Exception {
		PDFList l = openList();
		// A file with the same name on the SD card blocks the move with a message, and both copies
		// stay.
		Files.copy(Phone.toPath(), new File(SD, "Fax.pdf").toPath());
		menu(l, 2, "Move to SD Card");
		assertEquals("Unable to move, file exists on SD card already.",
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertTrue(Phone.exists() && new File(SD, "Fax.pdf").exists());

		new File(SD, "Fax.pdf").delete();
		byte[] Pdf = Files.readAllBytes(Phone.toPath());
		menu(l, 2, "Move to SD Card");
		// After Yes, the phone file is gone, and the SD copy matches its bytes. No row is starred
		// any more, and the row menu no longer offers the move.
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(Phone.exists());
		assertArrayEquals(Pdf, Files.readAllBytes(new File(SD, "Fax.pdf").toPath()));
		for (int i = 0; i < 3; i++)
			assertFalse(row(l, i, "line1").endsWith("*"));

		l.getListView().getChildAt(0).performLongClick();
		assertEquals(Arrays.asList("View", "Email", "Delete...", "Cancel"), titles());
	}

	@Test
	public void viewerStepsThroughPagesAndShowsEach() throws Exception {
		File f = new File(SD, "Two.pdf");
		// Two.pdf has pages of 60x80 and 120x50.
		writePDF(f, 60, 80, 120, 50);
		viewPDF v = Robolectric.buildActivity(viewPDF.class, new Intent().putExtra("FName", f.getPath())).setup().get();
		TextView Lbl = (TextView) v.findViewById(R.id.LblView);
		assertEquals("Page 1 of 2", Lbl.getText().toString());
		v.findViewById(R.id.BtnViewNext).performClick();
		// Next at the last page stays there, so two clicks still show "Page 2 of 2". Prev stops at
		// page 1 in the same way.
		v.findViewById(R.id.BtnViewNext).performClick();
		assertEquals("Page 2 of 2", Lbl.getText().toString());

		v.findViewById(R.id.ViewPic).performClick();
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(f.getPath(), i.getStringExtra("FName"));
		ShowPic s = Robolectric.buildActivity(ShowPic.class, i).setup().get();
		// ShowPic receives page 2's offset and size and shows it at its own size, 120 by 50.
		assertEquals(120, s.sv.getChildAt(0).getLayoutParams().width);
		assertEquals(50, s.sv.getChildAt(0).getLayoutParams().height);

		v.findViewById(R.id.BtnViewPrev).performClick();
		v.findViewById(R.id.BtnViewPrev).performClick();
		assertEquals("Page 1 of 2", Lbl.getText().toString());
	}

	@Test
	public void viewerOffsetsPointAtEachPagesJpeg() throws Exception {
		File f = new File(SD, "Two.pdf");
		writePDF(f, 60, 80, 120, 50);
		viewPDF v = Robolectric.buildActivity(viewPDF.class, new Intent().putExtra("FName", f.getPath())).setup().get();
		byte[] Pdf = Files.readAllBytes(f.toPath());
		for (int p = 0; p < 2; p++) {
			byte[] Page = Files.readAllBytes(new File(Home.getFilesDir(), main.Photos[p]).toPath());
			// Each offset that the viewer finds must be where the page's JPEG bytes start, and
			// each size must equal the page file's length. Otherwise ShowPic would read the wrong
			// bytes.
			int Off = (int) (long) v.Offsets.get(p);
			assertEquals(Page.length, (int) v.Sizes.get(p));
			assertArrayEquals(Page, Arrays.copyOfRange(Pdf, Off, Off + Page.length));
		}
	}
}
