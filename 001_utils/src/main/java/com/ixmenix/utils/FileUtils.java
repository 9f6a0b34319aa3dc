/*
 * Reads one asset file into a String as UTF-8 text; if opening or reading throws, it prints the
 * error and returns what was read so far, which may be empty.
 */
package com.ixmenix.utils;

import android.content.Context;

import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtils {
	
	public static String readFileByAsset(Context _context, String _fileName){
		StringBuilder result=new StringBuilder();
		try {
			Reader reader=new InputStreamReader(_context.getAssets().open(_fileName), "UTF-8");
			char[] buffer=new char[4096];
			int length;
			// read returns -1 only at end of stream, and each chunk of up to 4096 chars is
			// appended by its real length.
			while((length=reader.read(buffer))!=-1){
				result.append(buffer, 0, length);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}
	
}
