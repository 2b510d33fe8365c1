package pe;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;
import java.util.Vector;

/**
 * A simple filter that accepts directories (except .svn) and files without a known media mime type.
 */
public class MediaFileFilter implements FileFilter {
	
	private Properties mimeTypeProperties = null;
	
	public MediaFileFilter(Properties mimeTypeProperties) {
		// Mime type definitions
		this.mimeTypeProperties = mimeTypeProperties;	
	}
	
	public boolean accept(File f) {
		String name = f.getName();
    	// Directories
    	if (f.isDirectory()) {
    		// Include directories
    		if (name.endsWith(".svn"))
    			return false; // Remove .svn directories
    		else
    			return true;
    	}
    	// Media files
    	else if (getMimeType(name) != null) {
    		// The filename has an extension matching a known mime-type
    		return false;
    	}
    	else
    		return true;
	}
	
	/**
	 * Find the appropriate mime type for the given media file.
	 * 
	 * @param filename The name of the media file.
	 * @return The mime type if found, null otherwise.
	 */
	private String getMimeType(String filename) {
		if (mimeTypeProperties == null) {
			// Mime type definitions not loaded
			return null;
		}
		int length = filename.length();
		if (length < 4) {
			// Too short to contain a name and an extension
			return null;
		}
		// Extract extension e.g. "txt"
		Vector parts = PEUtil.splitString(filename, '.');
		if (parts.size() < 2) {
			// The file does not contain a '.'
			return null;
		}
		String last = (String)parts.lastElement();
		// Check mime type
		return mimeTypeProperties.getProperty(last.toLowerCase());
	}

}
