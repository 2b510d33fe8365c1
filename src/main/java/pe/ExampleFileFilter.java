/*
 * A Swing file-chooser filter that lets every directory through and matches files by their last
 * extension, compared in lower case with the added extensions.
 */
package pe;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files with one of the added extensions, in any case.
 */
public class ExampleFileFilter extends FileFilter {
	private Vector extensions = new Vector();
	private String description = "";

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName();
		// Only the text after the last dot counts, so "a.tar.GZ" is tested as "gz"; a name with no
		// dot is rejected.
		int i = name.lastIndexOf('.');
		if (i == -1) return false;
		return extensions.contains(name.substring(i + 1).toLowerCase());
	}
}
