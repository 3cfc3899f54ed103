package com.tellelia.mobilefax;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void freshProcess() {
		main.ShowLite = true;
		main.Photos = new String[0];
	}

	@Test
	public void startOnEmptyFolderShowsFreeTierAndNoPages() {
		main m = PageFiles.start();
		assertEquals("Mobile Fax (Free)", m.getTitle().toString());
		assertEquals("No pages", m.LblPages.getText().toString());
		assertTrue(m.BtnScan.isEnabled());
		assertFalse(m.BtnView.isEnabled() || m.BtnDel1.isEnabled() || m.BtnDelAll.isEnabled()
			|| m.BtnRotate.isEnabled() || m.BtnMakePDF.isEnabled());
	}
}
