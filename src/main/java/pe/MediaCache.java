package pe;

import java.util.Hashtable;

public class MediaCache {
	private Hashtable mediaCache = new Hashtable();
	private int size = 0;		// The total size of cached files 
	private int maxSize;		// The maximum allowed size of the cache (bytes)
	
	MediaCache(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public boolean isCached(String filename) {
		if (mediaCache.containsKey(filename)) {
			return true;
		}
		return false;
	}
	
	public long getCachedFileLength(String filename) {
		if (!isCached(filename)) {
			return -1;
		}
		byte[] file = (byte[])mediaCache.get(filename);
		return file.length;
	}
	
	public boolean addToCache(String filename, byte[] file) {
		int fileSize = file.length;
		byte[] old = (byte[])mediaCache.get(filename);
		int oldSize = old == null ? 0 : old.length;
		if (size - oldSize + fileSize > maxSize) {
			// Cache is full - the file is not cached
			return false;
		}
		mediaCache.put(filename, file);
		size += fileSize - oldSize;
		return true;
	}
	
	public byte[] getCachedFile(String filename) {
		if (!isCached(filename)) {
			return null;
		}
		return (byte[])mediaCache.get(filename);
	}
}
