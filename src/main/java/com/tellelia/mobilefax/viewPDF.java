/*
 * Shows the pages of a PDF that this app wrote, one at a time: "Page i of n" with previous and
 * next buttons, and a view button that opens the page picture full screen in ShowPic. Each page
 * is an image object (/Filter /DCTDecode) whose JPEG bytes follow its "stream" line; their byte
 * offsets and lengths are handed on as FOffset and FSize.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class viewPDF extends Activity {

	Button BtnPrev;
	Button BtnNext;
	Button BtnView;
	TextView LblView;

	String FName;
	ArrayList<Long> Offsets = new ArrayList<Long>();
	ArrayList<Integer> Sizes = new ArrayList<Integer>();
	int CurrentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpdf);

		FName = getIntent().getStringExtra("FName");
		findViews();
		setListeners();
		FindPictures();
		ShowPage();
	}

	void findViews() {
		BtnPrev = (Button) findViewById(R.id.BtnViewPrev);
		BtnNext = (Button) findViewById(R.id.BtnViewNext);
		BtnView = (Button) findViewById(R.id.ViewPic);
		LblView = (TextView) findViewById(R.id.LblView);
	}

	void setListeners() {
		BtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CurrentPage > 0)
					CurrentPage--;
				ShowPage();
			}});

		BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CurrentPage < Offsets.size() - 1)
					CurrentPage++;
				ShowPage();
			}});

		BtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ShowPic.class);
				i.putExtra("FName", FName);
				i.putExtra("FOffset", (long) Offsets.get(CurrentPage));
				i.putExtra("FSize", (int) Sizes.get(CurrentPage));
				CameraApi.garbage();
				startActivity(i);
			}});
	}

	/**
	 * Finds each picture's offset and length; the image dictionary holds /Length before
	 * /Filter /DCTDecode, and the JPEG starts on the line after "stream".
	 */
	void FindPictures() {
		try {
			File f = new File(FName);
			byte[] data = new byte[(int) f.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			in.readFully(data);
			in.close();
			Matcher m = Pattern.compile("/Length (\\d+)[^>]*/Filter /DCTDecode[^>]*>>\\s*stream\\r?\\n")
				.matcher(new String(data, "ISO-8859-1"));
			while (m.find()) {
				Offsets.add((long) m.end());
				Sizes.add(Integer.parseInt(m.group(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void ShowPage() {
		LblView.setText("Page " + (CurrentPage + 1) + " of " + Offsets.size());
	}
}
