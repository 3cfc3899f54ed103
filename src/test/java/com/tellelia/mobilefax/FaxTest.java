/*
 * Runs the home, settings and make-PDF screens under Robolectric against a local fax server, which
 * runs as a separate Java process and stores each fax it receives in a temp folder. startStandIn
 * starts that server once and has the JVM's HTTPS trust its certificate. Before each test the
 * JVM's HTTP and HTTPS proxies point at the server's two ports, and a fresh home screen starts.
 * closedPort points both proxies at a port with nothing listening, so the next connection fails.
 * makePDFWith and openMake go from saved settings and page files, through the Make PDF button, to
 * the screen under test.
 */
package com.tellelia.mobilefax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS talks to the stand-in gateway
public class FaxTest {

	/**
	 * The fax server's process, the two proxy ports it reports, and the folder where it stores the
	 * faxes it receives and writes its certificate store.
	 */
	static Process Server;
	static String Port, TunnelPort;
	static File Faxes;

	/**
	 * Runs once for the class, so every test uses the same server process and folder.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		Faxes = Files.createTempDirectory("faxes").toFile();
		// The server is started with the arguments "0" and the folder, and must print a line
		// holding two numbers before it is read below. Error output is merged into standard output
		// so that the reader sees one stream.
		Server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FaxServer.java", "0", Faxes.getPath())
			.redirectErrorStream(true).start();
		// The line is split on runs of non-digits. A line that starts with a non-digit leaves an
		// empty string at index 0, so the two port numbers are at indexes 1 and 2.
		String[] Ports = new BufferedReader(new InputStreamReader(Server.getInputStream())).readLine().split("\\D+");
		Port = Ports[1];
		TunnelPort = Ports[2];
		// trust the stand-in gateway's certificate, as a device trusts the real one's
		KeyStore Keys = KeyStore.getInstance("PKCS12");
		// The server writes gateway.p12 into the folder and protects it with the password below.
		try (FileInputStream in = new FileInputStream(new File(Faxes, "gateway.p12"))) {
			Keys.load(in, "faxstub".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(Keys);
		SSLContext Tls = SSLContext.getInstance("TLS");
		Tls.init(null, tmf.getTrustManagers(), null);
		// From here on, the app's HttpsURLConnection calls accept the server's certificate during
		// the TLS handshake.
		HttpsURLConnection.setDefaultSSLSocketFactory(Tls.getSocketFactory());
	}

	@AfterClass
	public static void stopStandIn() {
		Server.destroy();
	}

	main Home;
	SharedPreferences Prefs;

	/**
	 * The proxy properties are set again before every test because closedPort changes them, and a
	 * failing port must not carry over into the next test.
	 */
	@Before
	public void startHome() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", TunnelPort);
		// startFresh clears the page list left by another test and skips the free-version notice.
		Home = PageFiles.startFresh();
		Prefs = PreferenceManager.getDefaultSharedPreferences(Home);
	}

	/**
	 * Binding to port 0 gets a free port from the system. Closing the socket straight away leaves
	 * a port that refuses connections. Both proxies point at it, so plain and secure requests both
	 * fail.
	 */
	static void closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + s.getLocalPort());
		System.setProperty("https.proxyPort", "" + s.getLocalPort());
		s.close();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types a value into an edit setting's dialog, as a user does. */
	static void enter(Preferences p, String Key, String Value) {
		EditTextPreference e = (EditTextPreference) p.findPreference(Key);
		// The click opens the edit dialog. The text has to be set after the dialog opens and
		// before OK is pressed, because the preference stores what the dialog holds when OK is
		// pressed.
		e.performClick(p.getPreferenceScreen());
		e.getEditText().setText(Value);
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
	}

	Preferences openSettings() {
		shadowOf(Home).clickMenuItem(R.id.menu_sets);
		// Building Preferences with the intent that the menu started passes on its extras, such as
		// IsLite.
		return Robolectric.buildActivity(Preferences.class, shadowOf(Home).getNextStartedActivity()).setup().get();
	}

	/** Fills in name and email, adds the pages and presses Make PDF. */
	Intent makePDFWith(int Pages) throws Exception {
		// Name and email are saved first so that Make PDF gets past the missing-settings dialog.
		// Pages are 80, 100, ... pixels wide and 80 high.
		Prefs.edit().putString("PrefName", "Ann Smith").putString("PrefEmail", "ann@example.com").commit();
		for (int i = 1; i <= Pages; i++)
			PageFiles.write(Home, "pic_00" + i + ".jpg", 60 + i * 20, 80);
		// GetPhotos rereads the folder so that the new files count as pages before the button is
		// pressed.
		Home.GetPhotos();
		Home.BtnMakePDF.performClick();
		// The result is null when Make PDF shows a dialog instead of starting a screen.
		return shadowOf(Home).getNextStartedActivity();
	}

	makePDF openMake() throws Exception {
		return Robolectric.buildActivity(makePDF.class, makePDFWith(1)).setup().get();
	}

	@Test
	public void settingsShowTheNameEntered() {
		Preferences p = openSettings();
		assertNotNull(p.findPreference("PrefCode"));
		enter(p, "PrefName", "Ann Smith");
		assertEquals("Ann Smith", p.findPreference("PrefName").getSummary());
		assertEquals("Ann Smith", Prefs.getString("PrefName", ""));
	}

	@Test
	public void activationCodeIsRefusedOrFailsToConnect() throws Exception {
		Preferences p = openSettings();
		enter(p, "PrefCode", "abc123");
		// The check runs on a thread and reports by toast, so the test idles the looper until the
		// toast appears. A refused code is never saved, does not turn on PrefAll, and a new home
		// screen still shows the free title.
		PageFiles.waitFor(() -> "Activation code invalid.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Activation code invalid.", ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.contains("PrefCode"));
		assertFalse(Prefs.getBoolean("PrefAll", false));
		assertEquals("Mobile Fax (Free)", PageFiles.start().getTitle().toString());

		// With the proxies on a dead port, the same code now fails with a different toast.
		closedPort();
		enter(p, "PrefCode", "abc123");
		PageFiles.waitFor(() -> "Connection failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Connection failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void faxGateListsMissingSettingsAndOffersThem() {
		Home.BtnMakePDF.performClick();
		AlertDialog d = dialog();
		// With no name or email saved, the dialog lists both missing settings, and OK opens the
		// settings screen.
		assertTrue(shadowOf(d).getMessage().toString().contains("- Your name\n- Your email address\n"));
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Preferences.class.getName(), shadowOf(Home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freeTierRefusesTwoPagesWithTheStoreOffer() throws Exception {
		// Two pages on the free tier start nothing. OK on the dialog opens the store search for
		// the paid package.
		assertNull(makePDFWith(2));
		AlertDialog d = dialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("With the free version you can only send one page per fax."));
		PageFiles.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.tellelia.mobilefax2", shadowOf(Home).getNextStartedActivity().getDataString());
	}

	@Test
	public void freeTierAllowsOneFaxEvery24Hours() throws Exception {
		long Hour = 60 * 60 * 1000;
		// Fax0 holds the time of the last fax. At 23 hours ago Make PDF is refused; at 25 hours
		// ago the make-PDF screen opens with IsLite set. The second click reuses the page already
		// loaded.
		Prefs.edit().putLong("Fax0", System.currentTimeMillis() - 23 * Hour).commit();
		assertNull(makePDFWith(1));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("With the free version you can only send one fax every 24 hours"));

		Prefs.edit().putLong("Fax0", System.currentTimeMillis() - 25 * Hour).commit();
		Home.BtnMakePDF.performClick();
		Intent i = shadowOf(Home).getNextStartedActivity();
		assertEquals(makePDF.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("IsLite", false));
	}

	/** Writes the PDF of the pages in the folder now and reads it back as text. */
	String writePDF(makePDF m) throws Exception {
		// The page list is reread first, because tests write extra page files after openMake. The
		// bytes are decoded as ISO-8859-1 so that each byte becomes one char, and string indexes
		// then equal byte offsets.
		Home.GetPhotos();
		m.WritePDF(m.PDFFile);
		return new String(Files.readAllBytes(new File(m.PDFFile).toPath()), "ISO-8859-1");
	}

	@Test
	public void makeRefusesBadNumbersAndTheCoverSheet() throws Exception {
		makePDF m = openMake();
		EditText Fax = (EditText) m.findViewById(R.id.editFax);
		// Nine digits fail the number check, and an empty field gets its own message. In the free
		// tier, ticking the cover sheet box is undone and explained.
		Fax.setText("555010000");
		m.findViewById(R.id.BtnMake).performClick();
		assertEquals("555010000 is not a valid US/Canada fax number.", shadowOf(dialog()).getMessage().toString());
		Fax.setText("");
		m.findViewById(R.id.BtnMake).performClick();
		assertEquals("Please enter a valid recipient fax number.", shadowOf(dialog()).getMessage().toString());

		CheckBox Cover = (CheckBox) m.findViewById(R.id.CHBCover);
		Cover.performClick();
		assertFalse(Cover.isChecked());
		assertEquals("Coversheets are not available in the free version.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void makeSendsThePdfAndDeletesThePages() throws Exception {
		makePDF m = openMake();
		byte[] Page = Files.readAllBytes(new File(Home.getFilesDir(), "pic_001.jpg").toPath());
		((EditText) m.findViewById(R.id.editFax)).setText("1 (555) 010-0003");
		m.findViewById(R.id.BtnMake).performClick();
		TextView Status = (TextView) m.findViewById(R.id.LblProgress4);
		// The send runs off the main thread. Its result shows in this label as text starting "Send
		// ", so the test waits for that text.
		PageFiles.waitFor(() -> Status.getText().toString().startsWith("Send "));

		assertTrue(Status.getText().toString(), Status.getText().toString().startsWith("Send succeeded!\nRef: "));
		String Ref = Status.getText().toString().substring("Send succeeded!\nRef: ".length());
		byte[] Pdf = Files.readAllBytes(new File(m.PDFFile).toPath());
		// The text after "Ref: " names the file the server stored, which must match the local PDF
		// byte for byte. The page's JPEG bytes appear unchanged inside the PDF.
		assertArrayEquals(Pdf, Files.readAllBytes(new File(Faxes, Ref + ".pdf").toPath()));
		assertTrue(new String(Pdf, "ISO-8859-1").contains(new String(Page, "ISO-8859-1")));
		// A successful send deletes the pages, stamps Fax0 with the current time (within ten
		// seconds), and keeps the number as typed under LastFax.
		assertEquals(0, main.Photos.length);
		assertEquals(System.currentTimeMillis(), Prefs.getLong("Fax0", 0), 10000);
		assertEquals("1 (555) 010-0003", Prefs.getString("LastFax", ""));
	}

	@Test
	public void sendFailureLetsMakeBeTriedAgain() throws Exception {
		makePDF m = openMake();
		// The port is closed after openMake and before Make, so only the send fails. The button is
		// enabled again, the page stays, and Fax0 is not set, so the free tier's 24-hour wait does
		// not start.
		closedPort();
		((EditText) m.findViewById(R.id.editFax)).setText("555-010-0003");
		m.findViewById(R.id.BtnMake).performClick();
		TextView Status = (TextView) m.findViewById(R.id.LblProgress4);
		PageFiles.waitFor(() -> Status.getText().toString().startsWith("Send "));
		assertTrue(Status.getText().toString().startsWith("Send fail:"));
		assertTrue(m.findViewById(R.id.BtnMake).isEnabled());
		assertEquals(1, main.Photos.length);
		assertFalse(Prefs.contains("Fax0"));
	}

	@Test
	public void numbersNeedTenDigitsOrElevenWithALeadingOne() throws Exception {
		makePDF m = openMake();
		// NumbersOnly keeps digits only. For example, "+1 (555) 010-0003" becomes "15550100003",
		// which has 11 digits and starts with 1.
		assertEquals("15550100003", m.NumbersOnly("+1 (555) 010-0003"));
		assertFalse(m.isBadNumber("555.010.0003"));
		assertFalse(m.isBadNumber("1-555-010-0003"));
		// Eleven digits starting with 2, nine digits, and eleven digits starting with 5 are all
		// refused.
		assertTrue(m.isBadNumber("2-555-010-0003"));
		assertTrue(m.isBadNumber("555-010-000"));
		assertTrue(m.isBadNumber("555-010-00034"));
	}

	@Test
	public void pdfOfTwoPagesHasItsObjectsWhereTheXrefSays() throws Exception {
		makePDF m = openMake();
		PageFiles.write(Home, "pic_002.jpg", 120, 60);
		String Pdf = writePDF(m);

		// The line after the last "startxref" holds the xref table's byte offset. The table's
		// header "0 14" means entries for objects 0 to 13.
		int XRef = Integer.parseInt(Pdf.substring(Pdf.lastIndexOf("startxref")).split("\r\n")[1]);
		assertTrue(Pdf.startsWith("xref\r\n0 14\r\n", XRef));
		// After splitting, Rows[0] is "xref", Rows[1] is "0 14" and Rows[2] is object 0, so object
		// i is at Rows[i + 2]. The first ten characters of a row give the object's byte offset.
		String[] Rows = Pdf.substring(XRef).split("\r\n");
		for (int i = 1; i < 14; i++)
			assertTrue("object " + i, Pdf.startsWith(i + " 0 obj", Integer.parseInt(Rows[i + 2].substring(0, 10))));
		assertTrue(Pdf.contains("/Size 14\r\n/Root 1 0 R"));
		// The two page objects are 5 and 9, and each page file's JPEG bytes appear in the PDF.
		assertTrue(Pdf.contains("/Kids [5 0 R 9 0 R ]\r\n/Count 2"));
		for (String Name : main.Photos)
			assertTrue(Pdf.contains(new String(Files.readAllBytes(new File(Home.getFilesDir(), Name).toPath()), "ISO-8859-1")));
	}

	/** A picture wider in shape than its page takes the full width, a narrower one the full height, centred. */
	@Test
	public void eachPictureFitsInsideItsPage() throws Exception {
		makePDF m = openMake();
		PageFiles.write(Home, "pic_001.jpg", 140, 105);
		PageFiles.write(Home, "pic_002.jpg", 100, 140);
		String Pdf = writePDF(m);
		// The first page is 792 by 612. The 140x105 picture (ratio 1.33, against 1.29 for the
		// page) is wider in shape, so it is drawn 792 wide and 792*105/140 = 594 high, raised
		// (612-594)/2 = 9. The 100x140 matrix fits a 612 by 792 page: it is 792 high, 792*100/140
		// ≈ 565.7 ≈ 566 wide, and shifted (612-566)/2 = 23.
		assertTrue(Pdf.contains("/MediaBox [0 0 792 612 ]"));
		assertTrue(Pdf.contains("792 0 0 594 0 9 cm"));
		assertTrue(Pdf.contains("566 0 0 792 23 0 cm"));
	}
}
