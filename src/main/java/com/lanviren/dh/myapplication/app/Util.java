/*
 * Static helpers that format epoch milliseconds as a date string and hash a file's contents with
 * MD5 or SHA-1, returning the digest as lowercase hex through hex2str.
 */
package com.lanviren.dh.myapplication.app;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class	Util
{
	final static String tag = "Util";
	final static String PREFS_NAME = "oneday";

	public static String GetStringFromLong(long ldate)
	{
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");						
		return sdf.format(new Date(ldate));
	}
	
	public static String Md5(String fname)
	{
	   return checksum(fname, "MD5");
	}
	public static String Sha1(String fname)
	{
	   return checksum(fname, "SHA1");
	}
	
	/**
	 * Streams the file in 8 KB chunks into the digest named by way; any open, read or algorithm
	 * failure is printed and returns the empty string instead of a hash.
	 */
	private static  String checksum(String fname,String way)
	{
		try
		{
			FileInputStream fs = new FileInputStream(fname);

			byte[] buff = new byte[8192];

			MessageDigest digest;

			digest = MessageDigest.getInstance(way);
						
			int l = 0;
						
			while ((l = fs.read(buff)) > 0)
			{
				digest.update(buff, 0, l);
			}

			fs.close();

			return hex2str(digest.digest());

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return "";

	}
	
	public static String hex2str(byte[] data)
	{
		String re = "";
		for (byte b : data)
		{
			// Masking to 0..255 makes a negative byte such as -1 print as "ff", always two digits.
			re += String.format("%02x", b & 0xff);
		}
		return re;
	}

}
