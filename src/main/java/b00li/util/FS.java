/*
 * Static file helpers that catch Throwable and report failure through a false or null return
 * instead of throwing. getFileString reads through getFileBytes. putFileStringSafely chains
 * putFileString, renameFile and removeFile so that the target is replaced only by a fully written
 * copy.
 */
package b00li.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class FS {
	
	/**
	 * Returns true if the path is a directory afterwards, whether just created or already there.
	 * Returns false if the path exists as a file or creation fails.
	 */
	public static boolean mkdirs(String dirpath){
		try {
			File dir = new File(dirpath);
			if(!dir.exists()){
				dir.mkdirs();
				if(dir.exists() && dir.isDirectory())
					return true;
			}else if(dir.isDirectory())
				return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public static byte[] getFileBytes(String fileName) {
		FileInputStream inStream = null;
        int length = 0;
		try {
			inStream = new FileInputStream(fileName);
			// The value from available() is taken as the file size, and one read must fill the
			// buffer, or null is returned. An empty file gives a zero-length array, not null,
			// because a read into an empty array returns 0.
			length = inStream.available();
			byte[] bytes = new byte[length];
			int readLength = inStream.read(bytes);
			//没有读满?
			if (readLength != length)
				return null;
			else
				return bytes;
		} catch (Throwable e) {
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Throwable ex) {
				}
			}
		}
		return null;
	}
	
	public static String getFileString(String file, String encoding){
		byte[] data = getFileBytes(file);
		// Returns null both when the file can't be read and when the encoding name is unsupported,
		// so callers can't tell these apart.
		if(data == null) return null;
		try {
			return new String(data, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getFileString(String file){
		return getFileString(file, "UTF-8");
	}
		
	public static long getFileModifiedTime(String fileName){
		try{
			File f = new File(fileName);
			// lastModified already returns 0 for a missing file, so 0 covers both that case and an
			// exception.
			return f.lastModified();
		}catch(Throwable e){
			return 0l;
		}
	}

	public static boolean putFileString(String fileName, String fileContent){
		FileOutputStream outStream = null;
		try {
			// Opening the stream truncates an existing file, so a failed write, such as one with a
			// null fileContent, can leave the file empty. putFileStringSafely avoids this by
			// writing to a temporary file.
			outStream = new FileOutputStream(fileName);
			// Encoded as UTF-8, which getFileString(file) decodes.
			outStream.write(fileContent.getBytes("UTF-8"));
			return true;
		} catch (Throwable e) {
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Throwable ex) {
				}
			}
		}
		return false;
	}

	public static boolean putFileBytes(String fileName, byte[] fileContent) {
		FileOutputStream outStream = null;
		try {
			// As in putFileString, opening the stream truncates the target before anything is
			// written.
			outStream = new FileOutputStream(fileName);
			outStream.write(fileContent);
			return true;
		} catch (Throwable e) {
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Throwable ex) {
				}
			}
		}
		return false;
	}
	
	public static boolean removeFile(String file){
		try{
			File f = new File(file);
			return f.delete();
		}catch(Throwable e){
			return false;
		}
	}

	public static boolean renameFile(String from, String to){
		try{
			File f = new File(from);
			return f.renameTo(new File(to));
		}catch(Throwable e){
			return false;
		}
	}

	/**
	 * Writes the content to a temporary file first, then renames it over the target file.
	 */
	public static boolean putFileStringSafely(String file, String str){
		// For "conf.json" the temporary file is "conf.json.$$$", and a leftover from an earlier
		// call is overwritten.
		String tmpFile=file + ".$$$";
		if(!putFileString(tmpFile, str)){
			removeFile(tmpFile);
			return false;
		}
		// If the rename fails, only the temporary file is removed, and the target keeps its old
		// content.
		if(!renameFile(tmpFile, file)){
			removeFile(tmpFile);
			return false;
		}
		return true;
	}
}
