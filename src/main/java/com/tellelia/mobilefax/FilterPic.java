/*
 * Picks out the saved page images, files named pic_ plus three digits and jpg, when a directory is
 * listed.
 */
package com.tellelia.mobilefax;

import java.io.File;
import java.io.FileFilter;

public class FilterPic implements FileFilter {

	String regex = "pic_[0-9][0-9][0-9].jpg";

	@Override
	public boolean accept(File pathname) {
		// Directories are rejected, and the name is lowercased first, so PIC_012.JPG also passes.
		if (pathname.isFile())
			return pathname.getName().toLowerCase().matches(regex);
		else
			return false;
	}

	public String getDescription() {
		return "Filters out any file without a .jpg extension. Folder names are not filtered.";
	}
}
