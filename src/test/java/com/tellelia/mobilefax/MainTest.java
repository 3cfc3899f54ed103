/*
 * Checks the home screen and its helpers under Robolectric: titles and button states, the page
 * list built from the files folder, preview, rotate and delete, the menu, the free-version notice,
 * the page-name filter, and size formatting. The screen keeps page state in static fields that
 * outlive an activity, so freshProcess resets them before each test as a new process would.
 * startWithTwoPages writes two 60x80 pages and their 12x16 thumbnails, then starts the screen.
 * Dialogs are answered through PageFiles.answer, which also runs what the press posts.
 */
package com.tellelia.mobilefax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	File Dir;

	@Before
	public void freshProcess() {
		// ShowLite is true, so the free-version notice is due, unlike in startFresh.
		main.ShowLite = true;
		main.Photos = new String[0];
		Dir = RuntimeEnvironment.getApplication().getFilesDir();
	}

	main startWithTwoPages() throws Exception {
		PageFiles.write(RuntimeEnvironment.getApplication(), "pic_001.jpg", 60, 80);
		PageFiles.write(RuntimeEnvironment.getApplication(), "thumb_001.jpg", 12, 16);
		PageFiles.write(RuntimeEnvironment.getApplication(), "pic_002.jpg", 60, 80);
		PageFiles.write(RuntimeEnvironment.getApplication(), "thumb_002.jpg", 12, 16);
		return PageFiles.start();
	}

	@Test
	public void startOnEmptyFolderShowsFreeTierAndNoPages() {
		// With no pages, only Scan is enabled.
		main m = PageFiles.start();
		assertEquals("Mobile Fax (Free)", m.getTitle().toString());
		assertEquals("No pages", m.LblPages.getText().toString());
		assertTrue(m.BtnScan.isEnabled());
		assertFalse(m.BtnView.isEnabled() || m.BtnDel1.isEnabled() || m.BtnDelAll.isEnabled()
			|| m.BtnRotate.isEnabled() || m.BtnMakePDF.isEnabled());
	}

	@Test
	public void startListsPagesKeepsIdAndShowsNoticeASecondLater() throws Exception {
		main m = startWithTwoPages();
		long Size = new File(Dir, "pic_001.jpg").length() + new File(Dir, "pic_002.jpg").length();
		// The count and size cover only the pic_ files; thumbnails are not included.
		assertEquals("2 pages, " + FileStuff.StrSize((int) Size), m.LblPages.getText().toString());
		assertTrue(m.BtnView.isEnabled() && m.BtnDel1.isEnabled() && m.BtnDelAll.isEnabled()
			&& m.BtnRotate.isEnabled() && m.BtnMakePDF.isEnabled());

		String ID = PreferenceManager.getDefaultSharedPreferences(m).getString("PrefID", "");
		// The first start saves a six-digit uppercase hex ID, and a later start keeps the same
		// one.
		assertTrue(ID, ID.matches("[0-9A-F]{6}"));

		// The notice is not started at once. It appears after about a second, so the test sleeps
		// 1.5 seconds before checking.
		assertNull(shadowOf(m).getNextStartedActivity());
		Thread.sleep(1500);
		assertEquals(LiteAlert.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		PageFiles.start();
		assertEquals(ID, PreferenceManager.getDefaultSharedPreferences(m).getString("PrefID", ""));
	}

	@Test
	public void freeTierNoticeClosesOrOpensTheStore() {
		// The store button opens the store search and leaves the notice open; only OK closes it.
		LiteAlert a = Robolectric.buildActivity(LiteAlert.class).setup().get();
		a.BtnMarket.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://search?q=pname:com.tellelia.mobilefax2", i.getDataString());
		assertFalse(a.isFinishing());
		a.BtnOK.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void choosingAPagePreviewsItsThumbnailOrThePage() throws Exception {
		main m = startWithTwoPages();
		// After start the last page is current.
		assertEquals("pic_002.jpg", m.CurrentFile);
		m.spinner.setSelection(0);
		// The spinner delivers the selection through the main looper, so the looper is idled
		// before CurrentFile is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pic_001.jpg", m.CurrentFile);
		// A preview 12 pixels wide shows the thumbnail. Once thumb_002.jpg is deleted, the preview
		// falls back to the 60-pixel-wide page.
		assertEquals(12, ((BitmapDrawable) m.PreviewImage.getDrawable()).getBitmap().getWidth());

		new File(Dir, "thumb_002.jpg").delete();
		m.spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pic_002.jpg", m.CurrentFile);
		assertEquals(60, ((BitmapDrawable) m.PreviewImage.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void rotateTurnsPageAndThumbnailEitherWay() throws Exception {
		main m = startWithTwoPages();
		m.BtnRotate.performClick();
		// Cancel leaves the page 60 wide. Yes turns the page and its thumbnail a quarter turn, to
		// 80 and 16 wide, and records "80x60" under the page's name. The neutral button turns them
		// back. The other page is never touched.
		PageFiles.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(60, PageFiles.read(new File(Dir, "pic_002.jpg")).getWidth());

		m.BtnRotate.performClick();
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(80, PageFiles.read(new File(Dir, "pic_002.jpg")).getWidth());
		assertEquals(16, PageFiles.read(new File(Dir, "thumb_002.jpg")).getWidth());
		assertEquals("80x60", PreferenceManager.getDefaultSharedPreferences(m).getString("pic_002.jpg", ""));

		m.BtnRotate.performClick();
		PageFiles.answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(60, PageFiles.read(new File(Dir, "pic_002.jpg")).getWidth());
		assertEquals(12, PageFiles.read(new File(Dir, "thumb_002.jpg")).getWidth());
		assertEquals(60, PageFiles.read(new File(Dir, "pic_001.jpg")).getWidth());
	}

	@Test
	public void deletePageOrAllPages() throws Exception {
		main m = startWithTwoPages();
		m.BtnDel1.performClick();
		// No keeps both pages. Yes deletes the current page, pic_002, together with its thumbnail,
		// and the label switches to the singular "1 page, ".
		PageFiles.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, main.Photos.length);

		m.BtnDel1.performClick();
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(Dir, "pic_002.jpg").exists() || new File(Dir, "thumb_002.jpg").exists());
		assertTrue(new File(Dir, "pic_001.jpg").exists() && new File(Dir, "thumb_001.jpg").exists());
		assertTrue(m.LblPages.getText().toString().startsWith("1 page, "));

		m.BtnDelAll.performClick();
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		// Delete all empties the folder completely, thumbnails included.
		assertEquals(0, Dir.list().length);
		assertEquals("No pages", m.LblPages.getText().toString());
	}

	@Test
	public void menuAndPdfsButtonOpenTheirScreens() {
		main m = PageFiles.start();
		shadowOf(m).clickMenuItem(R.id.menu_sets);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), i.getComponent().getClassName());
		// The settings intent carries IsLite for the free tier. Building help checks that its
		// screen sets up.
		assertTrue(i.getBooleanExtra("IsLite", false));

		shadowOf(m).clickMenuItem(R.id.menu_help);
		assertEquals(help.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(help.class).setup();

		m.BtnPDFs.performClick();
		assertEquals(PDFList.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		shadowOf(m).clickMenuItem(R.id.menu_exit);
		assertTrue(m.isFinishing());
	}

	@Test
	public void filterAcceptsOnlyThreeDigitPageNames() throws Exception {
		FilterPic F = new FilterPic();
		// The filter accepts only existing files named pic_ plus exactly three digits plus .jpg,
		// in either case. It rejects a directory with a matching name and a file that does not
		// exist.
		for (String n : new String[] { "pic_001.jpg", "PIC_002.JPG", "thumb_001.jpg", "pic_01.jpg", "pic_1000.jpg", "pic_001.png" })
			new File(Dir, n).createNewFile();
		new File(Dir, "pic_003.jpg").mkdir();
		assertTrue(F.accept(new File(Dir, "pic_001.jpg")) && F.accept(new File(Dir, "PIC_002.JPG")));
		for (String n : new String[] { "thumb_001.jpg", "pic_01.jpg", "pic_1000.jpg", "pic_001.png", "pic_003.jpg", "pic_004.jpg" })
			assertFalse(n, F.accept(new File(Dir, n)));
	}

	@Test
	public void sizeUnitsChangeAboveEachBoundary() {
		// Sizes up to 1024 show in bytes. Kilobytes are truncated, so 1025 and 2047 both give 1
		// kb, and 1024*1024 is still 1024 kb. Above that, MB has two decimals: 1024*1536 gives
		// 1.50 MB.
		assertEquals("1024 bytes", FileStuff.StrSize(1024));
		assertEquals("1 kb", FileStuff.StrSize(1025));
		assertEquals("1 kb", FileStuff.StrSize(2047));
		assertEquals("1024 kb", FileStuff.StrSize(1024 * 1024));
		assertEquals("1.50 MB", FileStuff.StrSize(1024 * 1536));
	}

	@Test
	public void pageListCountsOnePageAndKeepsTheHighestNumber() throws Exception {
		PageFiles.write(RuntimeEnvironment.getApplication(), "pic_010.jpg", 60, 80);
		main m = PageFiles.start();
		assertEquals("1 page, " + FileStuff.StrSize((int) new File(Dir, "pic_010.jpg").length()), m.LblPages.getText().toString());
		// The second page is added after start, and GetPhotos is called again. LastIndex keeps the
		// highest number (10), not the last one added, and Photos comes back in ascending name
		// order.
		PageFiles.write(m, "pic_003.jpg", 60, 80);
		m.GetPhotos();
		assertEquals(10, main.LastIndex);
		assertArrayEquals(new String[] { "pic_003.jpg", "pic_010.jpg" }, main.Photos);
	}
}
