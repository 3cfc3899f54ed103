/*
 * The help screen: a scrolling text that tells what the home screen's buttons, the menu and the
 * settings do. It builds its view in code, as ShowPic does.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Mobile Fax Help");

		TextView HelpText = new TextView(this);
		HelpText.setPadding(10, 10, 10, 10);
		HelpText.setText("Scan: take a picture of a paper page with the camera; it is kept as a black and white page.\n\n"
			+ "Choose a page in the list to preview it. View shows it full screen, Rotate turns it left or right, "
			+ "Delete removes it and Delete all removes every page.\n\n"
			+ "Make PDF: enter the recipient's fax number and press Make; the pages are put into a PDF and sent as a fax.\n\n"
			+ "PDFs: lists the PDFs on the phone (marked *) and on the SD card; press and hold one to view, email, delete or move it.\n\n"
			+ "Menu: Settings holds your name, email address, company and fax number, the activation code and the scan settings "
			+ "(quality, whiteness, lighter centre, rotation, SD card folder). Exit closes the app.");

		ScrollView Scroller = new ScrollView(this);
		Scroller.addView(HelpText);
		setContentView(Scroller);
	}
}
