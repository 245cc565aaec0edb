/*
 * Static helpers used across the app: logging to Crashlytics, checking external storage, decoding
 * scaled-down bitmaps from a content Uri, UTF-8 URL encoding, distance formatting, converting dips
 * to pixels and formatting in the US locale. The private constructor stops it from being
 * instantiated.
 */
package com.galmevia.neighborhoods;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.galmevia.neighborhoods.model.AppModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class Util
{
    public enum LogMode
    {
        DEBUG,
        VERBOSE
    }

    private static final String TAG = "GalmeVia";
	private static final String encoding = "utf-8";

    private Util() {}

    public static void Log(LogMode mode, String text)
    {
        // Only DEBUG messages reach Crashlytics. VERBOSE messages match no case and are dropped.
        switch (mode)
        {
        case DEBUG:
            Crashlytics.log(text);
            break;
        }
    }
    
    public static void Log(String text)
    {
        Log(LogMode.DEBUG, text);
    }
	
	public static ExternalStorageAvailability checkExternalStorage() 
	{
	    ExternalStorageAvailability res = new ExternalStorageAvailability();
	    String state = Environment.getExternalStorageState();
	
	    // A mounted volume counts as both available and writable. A read-only mount is available
	    // but not writable, and any other state is neither.
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        res.available = res.writable = true;
	    } 
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	    {
	        res.available = true;
	        res.writable = false;
	    } 
	    else 
	    {
	        res.available = res.writable = false;
	    }
	
	    return res;
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) 
	    {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round(height / reqHeight);
	        // Math.round on a float gives an int. For example, a 2000x1500 image with a 500x500
	        // request gives a height ratio of 3 and a width ratio of 4, and the smaller, 3, is
	        // used.
	        final int widthRatio = Math.round(width / reqWidth);
	
	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	
	    return inSampleSize;
	}
	
	private static Bitmap loadBitmapFromUri(Uri uri, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		try 
		{
			// If the Uri cannot be opened or read, the exception is swallowed and null is
			// returned.
			InputStream is = AppModel.getContext().getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} 
		catch (FileNotFoundException exception) { } 
		catch (IOException exception) { }	
		
		return bitmap;
	}
	
	public static Bitmap decodeSampledBitmapFromUri(Uri uri, float reqWidth, float reqHeight) 
	{
		Bitmap bitmap = null;

		if(uri != null)
		{
			Util.Log(reqWidth + " x " + reqHeight);
			
			// First decode with inJustDecodeBounds=true to check dimensions
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // This bounds-only pass fills outWidth and outHeight without decoding any pixels. The
		    // Uri is opened again for the real decode, because each call closes its own stream.
		    loadBitmapFromUri(uri, options);
		
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    bitmap = loadBitmapFromUri(uri, options);
		}

	    return bitmap;
	}
	
	public static String UrlEncode(String in)
	{
		String encoded = null;
		try { encoded = URLEncoder.encode(in, encoding); }
		catch (UnsupportedEncodingException exception) 
		{
			Util.Log("Unsupported encoding: " + encoding);
		}
		
		return encoded;
	}
	
	public static String UrlDecode(String in)
	{
		String decoded = null;
		// A null input gives null back, and so does a failed decode.
		if(in != null)
		{
			try { decoded = URLDecoder.decode(in, encoding); }
			catch (UnsupportedEncodingException exception) 
			{
				Util.Log("Unsupported encoding: " + encoding);
			}
		}
		
		return decoded;
	}
	
	@SuppressLint("DefaultLocale")
	private static String prettifyMetricDistance(float meterDistance)
	{
		String result = null;
		// Distances of 100 m or more are shown in km with one decimal, for example 1234 m gives
		// "1.2 km". Shorter ones are rounded to whole metres, for example 80.4 gives "80 m".
		if(meterDistance >= 100)
		{
			float kmDistance = meterDistance / 1000.0f;
			// Uses the device's default locale, so the decimal separator follows the device
			// settings.
			result = String.format("%.1f km", kmDistance);
		}
		else
		{
			result = Long.toString(Math.round(meterDistance)) + " m";
		}
		
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	private static String prettifyImperialDistance(float meterDistance)
	{
		String result = null;
		
		final float meters2feet = 3.28084f;
		float feetDistance = meterDistance * meters2feet;
		
		// Switch to miles from a tenth of a mile on
		if(feetDistance >= (2640 / 5))
		{
			float milesDistance = feetDistance / 5280.0f;
			result = String.format("%.1f mi", milesDistance);
		}
		else
		{
			result = Long.toString(Math.round(feetDistance)) + " ft";
		}
		
		return result;
	}
	
	public static String prettifyDistance(float meterDistance, boolean metric)
	{
		String result = null;

		if(metric)
		{
			result = prettifyMetricDistance(meterDistance);
		}
		else
		{
			result = prettifyImperialDistance(meterDistance);
		}		
		return result;
	}
	
	public static int dipsToPixels(int dips)
	{
		final float scale = AppModel.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
		// 3 dips at density 2.625 gives 7.875, then 8.375, then 8.
		int pixels = (int) (dips * scale + 0.5f);
		return pixels;
	}
	
	public static String formatStringUS(String format, Object ... args)
	{
		// A fixed US locale always writes "." as the decimal point, whatever the device language.
		return String.format(Locale.US, format, args);
	}
}
