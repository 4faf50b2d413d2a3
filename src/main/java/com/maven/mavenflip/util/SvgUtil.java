/*
 * Wraps the contents of an SVG file in a minimal HTML page with a device-width viewport, so the
 * markup can be handed over as one string; getSvgData reads the file through getBytes and inlines
 * its bytes inside a full-size div.
 */
package com.maven.mavenflip.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class SvgUtil {
	public static String getSvgData(String mypath)
	{
		StringBuilder  buff = new StringBuilder();
		
		File svg = new File(mypath);
		byte[] bytes = getBytes(svg);
		
		buff.append(" <html> ");
		buff.append(" <head> ");
		buff.append("<meta name='viewport' content='width=device-width, initial-scale=1'>");
        buff.append(" </head> ");
        buff.append(" <body> ");
        buff.append(" <div style='width:100%;height:100%'> ");
        buff.append(new String(bytes));
        buff.append(" </div>\t ");
        buff.append(" </body> ");
        buff.append(" </html> ");
		
		Log.d("maven",buff.toString());
		return buff.toString();
	}
	
	/**
	 * Reads the whole file into an array sized from its length, looping because one read may
	 * return fewer bytes than asked; returns null when the file does not exist or a read fails,
	 * and closes any stream it opened.
	 */
	private static byte[] getBytes(File file){
	    FileInputStream in = null;
	    if(file.exists()){
	        try{
	            in = new FileInputStream(file);
	            byte[] bytes = new byte[(int) file.length()];
	            int offset = 0;
	            int numRead = 0;
	            while(offset < bytes.length
	                    && (numRead=in.read(bytes, offset, bytes.length-offset)) >= 0){
	                offset += numRead;
	            }
	            return bytes;
	        }catch (Exception e) {
	            e.printStackTrace();
	        }finally{
	            if(in != null){
	                try {
	                    in.close();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	    return null;
	}
}
