/*
 * Shared static helpers for an Android messaging app, covering toasts, connectivity checks, device
 * and screen queries, phone-number cleanup, content-URI resolution, byte and file I/O, bitmap
 * scaling and compression, storage discovery, and native ad loading. Nearly every method reads the
 * application Context from AppState instead of taking one, so AppState must be set up before these
 * helpers run. runSafely, showToast and the showSuccessToast/showErrorToast overloads turn thrown
 * AppException and other errors into styled toasts. compressImage, decodeSampledBitmap and
 * bitmapToJpegBytes form the image path. loadNativeAd hands a listener to registerAdRenderers,
 * which fires the request; a loaded ad then goes to renderNativeAd.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.InHouseNativeAdRenderer;
import com.mopub.nativeads.InMobiNativeAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MyMintegralAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.TikTokAdRenderer;
import com.mopub.nativeads.ViewBinder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import th.com.sentsms.messenger.R;

import app.adapter.AdViewHolder;
import app.callback.IoRunnable;
import app.dialog.ConfirmDialog;
import app.exception.AppException;
import app.exception.FileAccessException;
import app.model.AdNetwork;
import app.model.AdType;
import app.model.ResultCode;
import app.model.Valued;
import app.settings.AppState;
import app.settings.NavItem;

/*
 * Utilities for the UI
 */
public class AppUtils
{
	/**
	 * Logger shared by every helper here; several debug and error calls log only while
	 * AppState.getTrialActive() returns true.
	 */
	private static Logger logger = LoggerFactory.getLogger("kite");
	/**
	 * libphonenumber singleton used by normalizePhoneNumber to parse numbers in international
	 * form.
	 */
	private static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	/**
	 * One Calendar for the whole class, reused by isSameDay; each call overwrites its time twice,
	 * so no state carries over between calls.
	 */
	private static Calendar calendar;
	
	/**
	 * Runs once at class load and sets up the shared calendar in the default time zone and locale.
	 */
	static
	{	AppState.getTrialActive();
		new SecureRandom();
		calendar = Calendar.getInstance();
	}
	
	/**
	 * Formats the string resource with args when any are given; otherwise shows it as is, on the
	 * success background.
	 */
	public static void showSuccessToast(int message, String ...args)
	{	showToast(message, args,ResultCode.SUCCESS);																		
	}
	public static void showSuccessToast(int message)
	{	showToast(message, null,ResultCode.SUCCESS);																		
	}

	/**
	 * True while the active network is connected or still connecting; false when there is no
	 * active network at all.
	 */
	public static boolean isOnline()
	{	ConnectivityManager cm = (ConnectivityManager) AppState.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	//fetches the content at url, returns it as a single string with the lines joined by line breaks, or null if there are no lines
	public static String fetchUrlContent(String sUrl) throws IOException 
	{   String line;
		String result = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		
		try
		{	URL url = new URL(sUrl);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			// Forces the request to be sent; an error status makes getInputStream below throw, and
			// that IOException reaches the caller.
			connection.getResponseCode();
			
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			int ind = 0;
			// Adds a line break only before the second and later lines, so "a\nb\n" comes back as
			// "a\nb" and a trailing break is lost.
			while ((line = reader.readLine()) != null)
			{	if (ind > 0) 
					sb.append("\n");
				sb.append(line);
				ind++;
			}
			// A body with no lines at all gives null, not "", so callers must null-check.
			if (ind == 0)
				return null;
			
			result = sb.toString();
		}
		finally
		{	closeQuietly(reader);												
		}
		
		return result;
	}
	
	//returns a map with key as the ringtone title and value as the ringtone uri
	public static Map<String, String> getRingtones()
	{	RingtoneManager manager = new RingtoneManager(AppState.getAppContext());
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor ringtonesCursor = manager.getCursor();

		Map<String, String> ringtones = new LinkedHashMap<String, String>();
		// The first entry is the localized default label mapped to null, so a caller can store
		// null to mean the system default sound.
		ringtones.put(AppState.getAppContext().getString(R.string.default_value), null);
		
		// The cursor's URI column holds the collection URI, so the id is appended after a slash to
		// form each sound's full URI. Titles are map keys, so a later sound with the same title
		// replaces the earlier URI but keeps the earlier position.
		while (ringtonesCursor.moveToNext()) 
		{	ringtones.put(ringtonesCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), 
						  ringtonesCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" +
						  ringtonesCursor.getString(RingtoneManager.ID_COLUMN_INDEX));				
		}
		
		// Closed only after the loop; an exception while reading would skip this close.
		ringtonesCursor.close();
		return ringtones;
	}
	
	public static boolean isMarketAvailable()
	{	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// True when at least one installed activity can open a store search link.
		intent.setData(Uri.parse("market://search?q=kite"));
		
		return !AppState.getAppContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();			
	}
	
	/**
	 * Only Arabic counts, and only on API 17 or later; on older devices this is always false.
	 */
	public static boolean isRtlLanguage()
	{	return Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equalsIgnoreCase("ar") &&
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1; //rtl only supported from 4.2+
	}
	
	/**
	 * Starts from the window metrics, then swaps in the full physical display size on versions
	 * where it can be read, so the result includes system bar areas. Other metrics fields such as
	 * density stay as the window reported them.
	 */
	public static DisplayMetrics getScreenMetrics()
	{	
		WindowManager windowManager = (WindowManager) AppState.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);	
		int width  = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		
		//adjust real screen sizes for some api levels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
			Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{	try
			{	Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				width  = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
			} 
			catch (Exception e) 
			{}
		}

		// API 17 and later report the real size through getRealSize, which overrides any value
		// found above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
		{	try
			{	Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				width  = realSize.x; 
				height = realSize.y; 
			} 
			catch (Exception e) 
			{}
		}
		
		displayMetrics.widthPixels  = width;
		displayMetrics.heightPixels = height;
		return displayMetrics;
	}
	
	/**
	 * Reads the framework's own dimension by name; returns 0 when the resource id is missing, so
	 * callers get no offset rather than an error.
	 */
	public static int getStatusBarHeight()
	{	Context context   = AppState.getAppContext();
		int resourceId    = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int result 		  = 0;
	    if (resourceId > 0)
        	result = context.getResources().getDimensionPixelSize(resourceId);
	    return result;
	}
	
	/**
	 * False when the setting is "12" or not set at all.
	 */
	public static boolean is24HourFormat()
	{	return "24".equals(Settings.System.getString(AppState.getAppContext().getContentResolver(), Settings.System.TIME_12_24));
	}
	
	//returns the country name from the sim, else from the network (not on CDMA phones), else from the locale
	public static String getCountryName()
	{	Context context = AppState.getAppContext();
		try
		{	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A SIM country must be a two-letter ISO code; it is shown as a country name in the
			// default locale, for example "th" becomes "Thailand" under an English locale.
			String simCountry = telephonyManager.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2)
				return new Locale("", simCountry).getDisplayCountry();
			// The network country is consulted only on non-CDMA phones and only after the SIM
			// gives no usable code.
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{	String networkCountry = telephonyManager.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2)
					return new Locale("", networkCountry).getDisplayCountry();
			}
		}
		catch (Exception e)
		{}
		// Reached when neither telephony source gives a two-letter code or when telephony access
		// throws; falls back to the configuration locale's country, which may be "".
		return context.getResources().getConfiguration().locale.getDisplayCountry();
	}
	
	/**
	 * Runs the task and turns any exception into an error toast. An AppException shows its own
	 * message resource and format arguments; a SecurityException is logged as a warning and
	 * anything else as an error, and both show the generic message. The general Exception handler
	 * must stay last so the more specific handlers still match.
	 */
	public static void runSafely(IoRunnable runnable)
	{	try
		{	runnable.run();
		}
		catch (AppException ge)
		{	showErrorToast(ge.getResId(), ge.getArgs());
		}
		catch (SecurityException se)
		{	logger.warn("", se);
			showErrorToast(R.string.error_occurred);
		}
		catch (Exception e)
		{	logger.error("An error occurred", e);
			showErrorToast(R.string.error_occurred);
		}
	}
	
	/**
	 * Shows the error-styled toast without format arguments.
	 */
	public static void showErrorToast(int message)
	{	showToast(message, null, ResultCode.ERROR);																		
	}		
	
	/**
	 * Goes through the ContentResolver with a file: Uri, so a file passed here fails in the same
	 * ways as readUriBytes.
	 */
	public static byte[] readFileBytes(File file)
	{	Uri fileUri = Uri.fromFile(file);
		return readUriBytes(fileUri);
	}
	
	/**
	 * Package name of the store that installed the app, or null.
	 */
	public static String getInstallerPackageName()
	{	return AppState.getAppContext().getPackageManager().getInstallerPackageName(AppState.getAppContext().getPackageName());
	}
	
	/**
	 * True only when an installer package is recorded and its name contains the checked prefix; a
	 * sideloaded install has no installer and gives false.
	 */
	public static boolean isInstalledFromAmazon()
	{	
		String installerPackageName = AppState.getAppContext().getPackageManager()
				.getInstallerPackageName(AppState.getAppContext().getPackageName());
		
		if (installerPackageName != null && installerPackageName.contains("com.amazon"))
			return true;
		else
			return false;
	}
	
	/**
	 * Tries to turn a content, document or file Uri into a file system path. It returns null when
	 * no path can be found or when anything throws, since all exceptions are logged and swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPathFromUri(Uri uri) 
	{   
		Context context = AppState.getAppContext(); 
		ContentResolver resolver = context.getContentResolver();
		String[] selectionArgs = null;
		String selection = null;
		
		String result = null;
		try 
		{	// DocumentProvider
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{	if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) 
				{	// ExternalStorageProvider
					// A document id such as "primary:DCIM/a.jpg" maps to the external storage
					// directory plus "/DCIM/a.jpg". Only the part after the colon is used, so the
					// volume name before it is dropped.
					if ("com.android.externalstorage.documents".equals(uri.getAuthority())) 
					{	String docId = DocumentsContract.getDocumentId(uri);
						String[] split = docId.split(":");
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					} 
					else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) 
					{	String id = DocumentsContract.getDocumentId(uri);
						// The download document id is parsed as a number and appended to the
						// public downloads URI, then queried below like any content URI; a
						// non-numeric id throws and ends in null.
						uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					} 
					else if ("com.android.providers.media.documents".equals(uri.getAuthority())) 
					{	String docId = DocumentsContract.getDocumentId(uri);
						// A media document id such as "image:42" picks the images, video or audio
						// collection from its prefix and queries row 42 of it. Any other prefix
						// leaves uri unchanged but still applies the _id filter.
						String[] split = docId.split(":");
						String type = split[0];
	
						if ("image".equals(type)) 
							uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						else if ("video".equals(type)) 
							uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						else if ("audio".equals(type)) 
							uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	
						// These are used only in the query below, so they stay null for every URI
						// not handled in the media branch.
						selection = "_id=?";
						selectionArgs = new String[] { split[1] };
					}
				}
			}
			
			// The scheme check is case-insensitive. Content URIs from the excluded photos
			// authority give null at once, without a query.
			if ("content".equalsIgnoreCase(uri.getScheme())) 
			{	if ("com.google.android.apps.photos.content".equals(uri.getAuthority()))
					return null;
				// Asks only for the DATA column, which holds the file path when the provider
				// exposes one.
				Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, selection, selectionArgs, null);
				if (cursor == null)
					return null;
				
				int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				// On an empty cursor the result stays null and the cursor is still closed.
				if (cursor.moveToFirst() && column_index != -1)
					result = cursor.getString(column_index);
				cursor.close();
				return result;
			} 
			else if ("file".equalsIgnoreCase(uri.getScheme())) 
				return uri.getPath();
		}
		catch (Exception e)
		{	logger.error("", e);
		}
		
		// Reached only for schemes other than content and file, or after an exception; result is
		// still null in both cases.
		return result;
	}
	
	/**
	 * Returns a new array of hue (0 to 360), saturation and value (each 0 to 1).
	 */
	public static float[] colorToHsv(int color)
	{	float HSV[] = new float[3];
		Color.colorToHSV(color, HSV);
		return HSV;
	}
	
	/**
	 * Copies the whole stream into memory in 4 KB chunks, so the result is as large as the source.
	 * Missing files and permission failures become FileAccessException; every other failure is
	 * wrapped in RuntimeException, so callers never see a checked exception.
	 */
	public static byte[] readUriBytes(Uri fileUri) 
	{	byte[] result = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		InputStream inputStream = null;
		try 
		{	inputStream = AppState.getAppContext().getContentResolver().openInputStream(fileUri);
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = inputStream.read(buffer)))
				outputStream.write(buffer, 0, n);
			result = outputStream.toByteArray();
		}
		catch (FileNotFoundException fe)
		{	throw new FileAccessException();
		}
		catch (IOException io)
		{	
			// FileNotFoundException is an IOException and is handled above first. Here, errors
			// whose message mentions access denial or a missing entry are also reported as
			// FileAccessException.
			if (io.getMessage() != null && (io.getMessage().contains("EACCES") ||
										    io.getMessage().contains("Permission denied") ||
										    io.getMessage().contains("ENOENT")))
				throw new FileAccessException();
			else
				throw new RuntimeException(io);
		}		
		catch (Exception e)
		{	
			// Catches unchecked failures too, such as a runtime error from the stream, and
			// rethrows them wrapped.
			throw new RuntimeException(e);
		}
		finally 
		{	closeQuietly(inputStream);
			closeQuietly(outputStream);
		}
		
		return result;
	}

	/**
	 * Strips parentheses, hyphens and whitespace only, so "(02) 123-4567" gives "021234567"; dots
	 * and plus signs stay.
	 */
	public static String removeFormatting(String phone)
	{	if (phone == null) return null;
		
		return phone.replaceAll("[\\(\\)\\-\\s]", "");
	}

	/**
	 * Takes the format arguments as an array, the form that AppException.getArgs supplies in
	 * runSafely.
	 */
	public static void showErrorToast(int message, String[] args)
	{	showToast(message, args, ResultCode.ERROR);																		
	}

	/**
	 * Linear search that returns the first element whose value() equals the given value, or null
	 * when none match or the array is empty; a null value never matches.
	 */
	public static <U, T extends Valued<U>> T findByValue(T[] source, U value)
	{	T result = null;
		
		for (T item : source)
		{	if (item.value().equals(value))
			{	result = item;
				break;
			}
		}
			
		return result;
	}
	
	/**
	 * Builds a custom view for every toast: a padded LinearLayout with a centered 16sp black
	 * TextView, shown for the long duration.
	 */
	private static void showToast(int resId, String[] args, ResultCode result)
	{
		//show a message on screen
		Toast toast   = new Toast(AppState.getAppContext());
		LinearLayout layout = new LinearLayout(AppState.getAppContext());
		
		// A ResultCode other than SUCCESS or ERROR leaves the layout with no background.
		if (result.equals(ResultCode.SUCCESS))
			layout.setBackgroundResource(R.drawable.success_message_background);
		else if (result.equals(ResultCode.ERROR))
			layout.setBackgroundResource(R.drawable.error_message_background);

		// Padding and the bottom offset below are raw pixels, not dp, so they look smaller on
		// denser screens.
		layout.setPadding(16, 16, 16, 16);
		
		TextView tv = new TextView(AppState.getAppContext());
		tv.setGravity(Gravity.CENTER);
		// The args array is passed as a varargs Object[] so each element fills one format
		// placeholder.
		if (args != null && args.length > 0)
			tv.setText(AppState.getAppContext().getString(resId, (Object[]) args));
		else
			tv.setText(resId);
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		layout.addView(tv);
		
		toast.setView(layout);
		// Placed 70 pixels above the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0, 70);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();		
	}
	
	/**
	 * Exact negation of isOnline: true when there is no active network or it is neither connected
	 * nor connecting.
	 */
	public static boolean isOffline()
	{	ConnectivityManager cm = (ConnectivityManager) AppState.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		return (netInfo == null || !netInfo.isConnectedOrConnecting());
	}
		
	public static byte[] bitmapToJpegBytes(Bitmap bitmap)
	{	
		ByteArrayOutputStream outStream = null;
		try
		{
			outStream = new ByteArrayOutputStream();
			// Encodes at quality 90; compressImage relies on this fixed quality when it measures
			// bytes per pixel.
			bitmap.compress(CompressFormat.JPEG, 90, outStream);
			return outStream.toByteArray();
		}
		finally
		{
			closeQuietly(outStream);
		}	
	}
	
	/**
	 * Walks up the parents while each one reports the same total space as the start, and returns
	 * the highest directory still on that volume. For example, an app files directory under a
	 * removable volume yields that volume's mount directory.
	 */
	private static File findStorageRoot(File file) 
	{
	    if (file == null) 
	    	   return null;
	    
	    long totalSize = file.getTotalSpace();
	    while (true) 
	    {	File parentFile = file.getParentFile();
	        // Stops at the file system root, or at the first parent whose total space differs,
	        // meaning it lies on another volume.
	        if (parentFile == null || parentFile.getTotalSpace() != totalSize)
	           return file;
	        file = parentFile;
	    }
	}
	
	/**
	 * Compares calendar year and day of year in the default time zone, so two dates 23 hours apart
	 * may be on the same or on different days.
	 */
	public static boolean isSameDay(Date dt1, Date dt2)
	{	calendar.setTime(dt1);
		int year1 = calendar.get(Calendar.YEAR);
		int day1  = calendar.get(Calendar.DAY_OF_YEAR);
		
		calendar.setTime(dt2);
		int year2 = calendar.get(Calendar.YEAR);
		int day2  = calendar.get(Calendar.DAY_OF_YEAR);
		
		return (day1 == day2 && year1 == year2);
	}
	
	/**
	 * Splits the list into consecutive chunks of at most size elements. For example, five items
	 * with size 2 give [0,2), [2,4) and [4,5). An empty list gives an empty result, and size 0 or
	 * less throws IllegalArgumentException.
	 */
	public static <T> List<List<T>> partition(List<T> list, int size)
	{
		if (size <= 0) throw new IllegalArgumentException();
		
		// The capacity is only a hint; the chunk count may be one more when the size does not
		// divide evenly.
		List<List<T>> result = new ArrayList<List<T>>(list.size() / size);
		int ind = 0;
		while (ind < list.size())
		{
			// The last chunk is clamped to the list end, so it may be shorter than size.
			int last = ind + size;
			if (last >= list.size())
				last = list.size();
			// subList returns views backed by the input list, so the chunks reflect later changes
			// to it, and structural changes to it invalidate them.
			result.add( list.subList(ind, last));
			ind = last;
		}
				
		return result;
	}
	/**
	 * Accepts an optional leading plus followed only by digits once spaces, parentheses, hyphens
	 * and dots are removed. For example, "+1 (555) 010-9999" gives true, while "" or "12a" gives
	 * false.
	 */
	public static boolean isPhoneNumber(String phone)
	{
		if (phone == null) return false;
		phone = phone.replaceAll("[\\s\\(\\)\\-\\.]", "");
		// Compiled on each call; the pattern needs at least one digit.
		Pattern digitPatt = Pattern.compile("[\\+]?\\d+");
		Matcher matcher = digitPatt.matcher(phone);
		
		return matcher.matches();
	}
	
	/**
	 * Creates a confirm dialog with one action; nothing here keeps a reference to the dialog.
	 */
	public static void showDialog(int message, IoRunnable runnable, Context ctx)
	{
		new ConfirmDialog(message, runnable, ctx);
	}
	
	/**
	 * Variant that takes a second runnable for discarding and a flag that is passed through to the
	 * dialog as neutral.
	 */
	public static void showDialog(int message, IoRunnable view, IoRunnable discard, boolean neutral, Context ctx)
	{
		new ConfirmDialog(message, view, discard, neutral, ctx);
	}
	
	/**
	 * Looks up two framework drawables by name and applies a SRC_IN color filter to each. A
	 * missing resource is ignored quietly, and other failures are logged only while the trial flag
	 * is set.
	 */
	public static void tintOverscrollGlow(int color)
	{
		try
		{
			Context ctx = AppState.getAppContext();
			// getIdentifier returns 0 when the name is absent, and getDrawable(0) then throws
			// Resources.NotFoundException, which the first catch handles.
			int glowDrawableId = ctx.getResources().getIdentifier("overscroll_glow", "drawable", "android");
			Drawable androidGlow = ctx.getResources().getDrawable(glowDrawableId);
			androidGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	
			int edgeDrawableId = ctx.getResources().getIdentifier("overscroll_edge", "drawable", "android");
			Drawable androidEdge = ctx.getResources().getDrawable(edgeDrawableId);
			androidEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		catch (Resources.NotFoundException e)
		{	//catch exception if there is no overscroll drawable resource
		}
		catch (Exception e)
		{	if (AppState.getTrialActive())
				logger.error("", e);
		}
	}
	
	/**
	 * Deletes the cache directory's contents and then the directory itself; it stops at the first
	 * entry that cannot be deleted.
	 */
	public static void clearCache()
	{
		File cacheDir = AppState.getAppContext().getCacheDir();
		if (cacheDir != null && cacheDir.isDirectory())
			    deleteRecursively(cacheDir);
	}
	
	/**
	 * Returns input containing letters or other symbols unchanged. Input with only separators and
	 * no digit is also unchanged. Other numbers without a leading plus just lose their separators,
	 * and numbers with a plus are reformatted to national form.
	 */
	public static String normalizePhoneNumber(String number)
	{	
		if (number == null) return number;
		String result = number;
		// Matches any character other than digits, plus, whitespace, parentheses, hyphen and dot.
		Pattern special = Pattern.compile("[^0-9\\+\\s\\(\\)\\-\\.]");
		Matcher matcher = special.matcher(number);
		if (!matcher.find()) //contains no special character
		{
			Pattern digitPatt = Pattern.compile("[0-9]+");
			matcher = digitPatt.matcher(number);
			if (matcher.find())
			{	//if the number does not start with a + and contains at least one digit, just strip separators
				if (!number.startsWith("+"))
					return PhoneNumberUtils.stripSeparators(number);
				try
				{	PhoneNumber pn;
					// With no default region, parsing works only for numbers in international
					// form, which is why only numbers starting with plus get here. For example,
					// "+44 20 7946 0000" formats nationally as "020 7946 0000" and is then
					// stripped to "02079460000".
					pn = phoneUtil.parse(number, null);
					result = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
					result = PhoneNumberUtils.stripSeparators(result);
					return result;
				}
				catch (Exception e)
				{	if (AppState.getTrialActive())
						logger.error("", e);
					else
						logger.warn("", e);
					// When parsing fails, the original number is kept with only its separators
					// removed.
					return PhoneNumberUtils.stripSeparators(number);
				}	
			}
		}	
			
		// Reached for input with a disallowed character or with no digit at all.
		return number;
	}
	
	/**
	 * Sets every public String field of obj, inherited ones included, to null when it is empty or
	 * whitespace only; other fields are left alone.
	 */
	public static void trimEmptyStringFields(Object obj)
	{	
		try
		{
			// Only public fields are visited, because getFields ignores private, protected and
			// package fields.
			Field[] fields = obj.getClass().getFields();
			for (Field field : fields)
			{	
				Object value = field.get(obj);
				if (value instanceof String)
				{	String str = (String)value;
					if (str.trim().length() == 0)
						field.set(obj, null); 
				}
			}		
		}
		catch (Exception e)
		{
			// Any failure, such as writing a final field, stops the loop, so later fields stay
			// unchanged.
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignores null and swallows any close failure, so it can be called from finally blocks with a
	 * stream that may never have been opened.
	 */
	public static void closeQuietly(InputStream in)
	{
		if (in == null) return;
		try {in.close();} catch (Exception e) {}
	}
	public static void closeQuietly(OutputStream out)
	{
		if (out == null) return;
		try {out.close();} catch (Exception e) {}
	}
	public static void closeQuietly(Reader reader)
	{
		if (reader == null) return;
		try {reader.close();} catch (Exception e) {}
	}
	
	/**
	 * Builds a same-size ARGB copy masked to a rounded shape. The corner radius equals the full
	 * width, so a square source comes out as a circle and a non-square one as a pill. Pixels
	 * outside the shape stay fully transparent.
	 */
	public static Bitmap toCircleBitmap(Bitmap source)
	{	Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
	
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		final RectF rectF = new RectF(rect);
		// A radius at least half of each side makes the rounded rectangle fully round on a square.
		final float roundPx = source.getWidth();
	
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	
		// SRC_IN keeps source pixels only where the mask drawn above is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
	
		return output;
	}
	
	/**
	 * Scales by densityDpi over 160, the baseline density. For example, 10 dp on a 480 dpi screen
	 * gives 30 px.
	 */
	public static float dpToPx(float dp, Context context)
	{	float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	    return px;
	}
	
	/**
	 * Relies on getPackageInfo throwing NameNotFoundException when the package is absent; any
	 * other exception still propagates.
	 */
	public static boolean isPackageInstalled(String name)
	{
	    PackageManager pm = AppState.getAppContext().getPackageManager();
	    boolean found = true;
	    try
	    {	pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
	    } 
	    catch (PackageManager.NameNotFoundException e)
	    {   found = false;
	    }
	    return found;
	}
	
	/**
	 * On API 21 and later the drawable is resolved against the context's theme, so theme
	 * attributes in it are applied.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Drawable getDrawableCompat(Context context, int drawId)
	{
	    Resources resources = context.getResources();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	return resources.getDrawable(drawId, context.getTheme());
	    return resources.getDrawable(drawId);
	}
	
	
	/**
	 * Applies the color to the thumb and a half-saturated version of it to the progress drawable.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void tintSeekBar(SeekBar seekBar, int color)
	{	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		{	Drawable thumbDrawable = seekBar.getThumb();
			thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		else
		{	//use a separate thumb drawable on older versions
			Drawable thumbDrawable = seekBar.getContext().getResources().getDrawable(R.drawable.seekbar_control_circle); 
			thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			seekBar.setThumb(thumbDrawable);
		}
		// Halving saturation lightens the track color. For example, pure red at saturation 1 and
		// value 1 becomes about (255, 128, 128).
		float[] colorHSV = colorToHsv(color);
		colorHSV[1] *= 0.5f;
		int progressColor = Color.HSVToColor(colorHSV);			
		seekBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
	}
	
	/**
	 * Replaces the file's contents with bytes, creating the file when needed. A full device raises
	 * AppException with the not-enough-space message; every other failure is wrapped in
	 * RuntimeException.
	 */
	public static void writeBytesToFile(byte[] bytes, File file)
	{
		// A null array leaves the file untouched and reports nothing.
		if (bytes == null) return;
		
		FileOutputStream outputStream = null;
		try
		{	if (!file.isFile()) 
				file.createNewFile();
			// Opening without append truncates any existing contents before the write.
			outputStream = new FileOutputStream(file);
			outputStream.write(bytes);
		}
		catch (IOException e)
		{
			// The out-of-space case is recognized only from the error message text.
			if (e.getMessage() != null && e.getMessage().contains("ENOSPC"))
				throw new AppException(R.string.not_enough_space_on_device);
			else
				throw new RuntimeException(e);
		}
		catch (Exception e)
		{	throw new RuntimeException(e);
		}
		finally
		{	closeQuietly(outputStream);
		}
	}
	
	/**
	 * Uses 0.18 bytes per pixel as the first estimate of the JPEG size.
	 */
	public static byte[] compressImage(byte[] bytes, long acceptableSize)
	{
		return compressImage(bytes, acceptableSize, 0.18);
	}
	
	/**
	 * Returns the input unchanged when it is already under acceptableSize. Otherwise it scales the
	 * decoded image so its pixel count times bytesAllocPerPixel is about acceptableSize, and
	 * re-encodes it as JPEG. If the output is still too big, it tries again from the original
	 * bytes with a larger per-pixel estimate.
	 */
	public static byte[] compressImage(byte[] bytes, long acceptableSize, double bytesAllocPerPixel)
	{	
		// An input exactly equal to acceptableSize still goes through compression.
		if (bytes.length < acceptableSize)
			return bytes;
		
		Options options = new Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		
		// For example, a limit of 100000 bytes at 0.18 gives a target of 555555 pixels.
		long desiredSize = (long)(acceptableSize/bytesAllocPerPixel);
		// For a 2000x1500 image the ratio is 555555/3000000, about 0.185.
		double scaleFactor = (double)desiredSize / (double)(long)(width * height);
		
		// Each side scales by the square root of the area ratio so the aspect ratio is kept:
		// sqrt(0.185) is about 0.430, which gives 860x645.
		int newWidth  = (int)(width  * Math.sqrt(scaleFactor));
		int newHeight = (int)(height * Math.sqrt(scaleFactor));
		
		Matrix mx = new Matrix();
		float scaleWidth  = ((float) newWidth  / (float) width);
		float scaleHeight = ((float) newHeight / (float) height);
		mx.postScale(scaleWidth, scaleHeight);
		// A new bitmap is created from the full source through the scale matrix; the source is
		// then recycled to free its pixels before encoding.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mx, false);
		bitmap.recycle();
		byte[] newBytes  = bitmapToJpegBytes(newBitmap);
		
		//if still too large, try again
		if (newBytes.length > acceptableSize)
		{	double allocPerPixel = (double)(newBytes.length / (double)(newBitmap.getWidth() * newBitmap.getHeight()));
			if (AppState.getTrialActive())
				logger.debug("Actual size allocated per pixel: " + allocPerPixel);
			// Adds 9 percent as a margin, so 0.216 becomes about 0.236 and the next attempt aims
			// for fewer pixels.
			allocPerPixel += ((allocPerPixel * 9) /100);
			newBitmap.recycle();
			// Restarts from the original bytes, not from the already reduced image, so quality is
			// not lost twice.
			return compressImage(bytes, acceptableSize, allocPerPixel);
		}
		else
		{	newBitmap.recycle();
			return newBytes;
		}
	}
	
	/**
	 * Decodes at about the view's size to save memory. When the view has not been laid out, it
	 * uses the view's unconstrained measured size, and when that is 9 pixels or less on either
	 * side, the contact image dimension for both sides.
	 */
	public static Bitmap decodeBitmapForView(byte[] bytes, ImageView imageView)
	{	
		//determine image sizes for faster processing (less memory usage)
		int width  = imageView.getWidth();
		int height = imageView.getHeight();
		// Zero sizes occur before the first layout pass.
		if (width <= 0 || height <= 0)
		{ 	int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0,  MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,  MeasureSpec.UNSPECIFIED);
	
			// Unspecified specs let the view report its natural size.
			imageView.measure(widthMeasureSpec, heightMeasureSpec);
			width  = imageView.getMeasuredWidth(); // Get View Width
			height = imageView.getMeasuredHeight(); // Get View Height
			
			// Very small measured sizes are treated as unusable and replaced by the contact image
			// dimension.
			if (width <= 9 || height <= 9)
			{	width  = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.contact_image_size);
				height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.contact_image_size);
			}
		}
		return decodeSampledBitmap(bytes, width, height);
	}
	
	
	//decodes the bitmap only at about the desired size
	public static Bitmap decodeSampledBitmap(byte[] data, float reqWidth, float reqHeight) 
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final Options options = new Options();
	    // This bounds-only decode fills outWidth and outHeight without allocating pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(data, 0, data.length, options); //doesn't allocate memory - just returns bounds
	    // Calculate inSampleSize
	    int sampleSize = 1;
	    // Doubles the sample size while both sides would stay above the request after another
	    // halving. For example, 4000x3000 with a 200x200 request stops at 8, because 3000/8/2 =
	    // 187 is not above 200, and decodes at 500x375.
	    while (options.outWidth/sampleSize/2 > reqWidth && options.outHeight/sampleSize/2 > reqHeight)
	    	sampleSize *= 2;
	    
	    // Decode bitmap with inSampleSize set 
	    Options scaleOptions = new Options();
    	// Purgeable and input-shareable flags are set here only; the bounds pass above did not
    	// need them.
    	scaleOptions.inSampleSize = sampleSize;
    	scaleOptions.inPurgeable = true;
    	scaleOptions.inInputShareable = true;
	    return BitmapFactory.decodeByteArray(data, 0, data.length, scaleOptions);
	}
	
	//method to convert Drawable to Bitmap
	public static Bitmap drawableToBitmap(Drawable drawable) 
	{
	    Bitmap bitmap = null;
	    // Drawables without an intrinsic size, such as a plain color, are drawn into a 1x1 bitmap.
	    if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
	       bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
	    else
	       bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(bitmap);
	    // Bounds must be set before draw, or the drawable paints into whatever bounds it already
	    // had.
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}
	
	public static String getFileName(Uri uri)
	{
	    String result = null;
	    // The scheme comparison is case-sensitive here, unlike in getPathFromUri.
	    if (uri.getScheme().equals("content")) 
	    {	Cursor cursor = AppState.getAppContext().getContentResolver().query(uri, null, null, null, null);
	        try 
	        {	if (cursor != null && cursor.moveToFirst()) 
	                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	        } 
	        finally 
	        {	if (cursor != null)
	            	cursor.close();
	        }
	    }
	    // Also reached when the cursor is null or empty, or has a null display name.
	    if (result == null)
	    {	result = uri.getPath();
	        int cut = result.lastIndexOf('/');
	        if (cut != -1) 
	            result = result.substring(cut + 1);
	    }
	    return result;
	}
	
	/**
	 * Deletes depth first and returns false at the first child that cannot be removed, leaving
	 * later siblings and the parent in place; a plain file is just deleted.
	 */
	private static boolean deleteRecursively(File dir)
	{
	    if (dir != null && dir.isDirectory())
	    {	String[] children = dir.list();
	        // Each child is deleted before the parent, because a directory can only be removed
	        // once it is empty.
	        for (int i=0; i<children.length; i++)
	        {	boolean success = deleteRecursively(new File(dir, children[i]));
	            if (!success)
	                return false;
	        }
	    }
	    // Also deletes dir itself, so callers that want to keep the root must recreate it.
	    return dir.delete();
	}
	

	/**
	 * Returns the root directories of mounted removable or secondary volumes. The primary volume
	 * is skipped whenever more than one exists, and it is returned alone only when it is the only
	 * volume and is mounted and not emulated.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static List<File> getExternalStorageDirs(Context context) 
	{
	    // One entry per volume, with the primary first; entries can be null for volumes that are
	    // currently unavailable.
	    final File[] files = ContextCompat.getExternalFilesDirs(context, null);
	    if (files == null || files.length == 0)
	    	return new ArrayList<File>();
	
	    // make sure that storage is mounted
	    if (files.length == 1)
	    {	if (files[0] == null)
	    		return new ArrayList<File>();
	    	// A single volume that is not mounted gives an empty list.
	    	if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(files[0])))
	    		 return new ArrayList<File>();
	    	// A single emulated primary volume is internal storage, so it does not count as an
	    	// external device.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated())
	    		return new ArrayList<File>();
	    }
	    
	    List<File> devices = new ArrayList<File>();
	    // Reached with one entry only when that volume is mounted and not emulated.
	    if (files.length == 1)
	       devices.add(findStorageRoot(files[0]));
	    // Starts at index 1, so with several volumes the primary one is never included.
	    for (int i = 1; i < files.length; i++) 
	    {	File file = files[i];
	        if (file != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file)))
	            devices.add(findStorageRoot(files[i]));
	    }
	    return devices;
	}
	
	/**
	 * Invokes the method by reflection with an int network type and a feature string, and returns
	 * its int result. Any failure, including a missing method, is logged and gives -1.
	 */
	public static int startUsingNetworkFeature(ConnectivityManager connectivityManager, int networkType, String feature)
	{	try
		{	Method startUsingNetworkFeatureMethod = connectivityManager.getClass().getMethod("startUsingNetworkFeature", new Class[]{ Integer.TYPE, String.class});
			return (Integer)startUsingNetworkFeatureMethod.invoke(connectivityManager, new Object[]{ Integer.valueOf(networkType), feature});			
		}
		catch (Exception e)
		{	logger.error("", e);
			return -1;
		}
	}
	
	/**
	 * Does nothing below API 16. Otherwise it builds a listener that renders the loaded ad into
	 * the holder and then runs onSuccess. Creating the native loader and registering renderers
	 * also sends the request.
	 */
	public static void loadNativeAd(String adUnit, final Runnable onSuccess, final AdViewHolder viewHolder)
	{	
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return; //no ads below api 16
			
		// onSuccess runs only after renderNativeAd returns, so it sees the rendered views. A
		// failure is logged only while the trial flag is set, and onSuccess is not called.
		MoPubNative.MoPubNativeNetworkListener nativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() 
		{	@Override
			public void onNativeLoad(NativeAd nativeAd) 
			{	AppUtils.renderNativeAd(nativeAd, viewHolder);
				onSuccess.run();
			}					
			@Override
			public void onNativeFail(NativeErrorCode errorCode) 
			{	if (AppState.getTrialActive())
					logger.debug("" + errorCode.toString());
			}
		};
						
		// The loader takes the context of the holder's root view.
		MoPubNative moPubNative = new MoPubNative(viewHolder.rootView.getContext(), adUnit, nativeNetworkListener);
		AppUtils.registerAdRenderers(moPubNative);
	}
	
	/**
	 * Registers six renderers, each bound to the same ad item layout and view ids, and then
	 * requests an ad. The renderers must be registered before makeRequest, so this method both
	 * configures and starts the load.
	 */
	public static void registerAdRenderers(MoPubNative moPubNative)
	{

		// The native_banner extra is passed to the ad adapters through local extras.
		Map<String, Object> localExtras = new HashMap<String, Object>();
		localExtras.put("native_banner", true);
		moPubNative.setLocalExtras(localExtras);
		// Maps the layout's description, icon, ad-choices container, title and button ids to the
		// ad fields this renderer fills.
		moPubNative.registerAdRenderer(new FacebookAdRenderer(new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.message_ad_item_kitkat)
			.textId(R.id.ad_description_textview)
			.adIconViewId(R.id.ad_icon_imageview)
			.adChoicesRelativeLayoutId(R.id.ad_choices_layout)
			.advertiserNameId(R.id.ad_title_textview)
			.callToActionId(R.id.ad_button)
			.build()));
		
		moPubNative.registerAdRenderer(new TikTokAdRenderer(new TikTokAdRenderer.TikTokViewBinder.Builder(R.layout.message_ad_item_kitkat)
			.iconImageId(R.id.ad_icon_imageview)
			.titleId(R.id.ad_title_textview)
			.textId(R.id.ad_description_textview)
			.callToActionId(R.id.ad_button)
			.privacyInformationIconImageId(R.id.privacy_information_icon_imageview)
			.build()));
		
		moPubNative.registerAdRenderer(new MyMintegralAdRenderer(new MyMintegralAdRenderer.MintegralViewBinder.Builder(R.layout.message_ad_item_kitkat)
			.iconImageId(R.id.ad_icon_imageview)
			.titleId(R.id.ad_title_textview)
			.textId(R.id.ad_description_textview)
			.callToActionId(R.id.ad_button)
			.privacyInformationIconImageId(R.id.privacy_information_icon_imageview)
			.adChoicesId(R.id.mintegral_adchoice)
			.build()));
		
		moPubNative.registerAdRenderer(new InMobiNativeAdRenderer(new ViewBinder.Builder(R.layout.message_ad_item_kitkat)
			.iconImageId(R.id.ad_icon_imageview)
			.titleId(R.id.ad_title_textview)
			.textId(R.id.ad_description_textview)
			.callToActionId(R.id.ad_button)
			.privacyInformationIconImageId(R.id.privacy_information_icon_imageview)
			.addExtra("primary_ad_view_layout", R.id.parent_layout)			
			.build()));
		
		moPubNative.registerAdRenderer(new InHouseNativeAdRenderer(R.layout.message_ad_item_kitkat));
		moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(
			new ViewBinder.Builder(R.layout.message_ad_item_kitkat)
	        .iconImageId(R.id.ad_icon_imageview)
	        .titleId(R.id.ad_title_textview)
	        .textId(R.id.ad_description_textview)
	        .callToActionId(R.id.ad_button)
	        .privacyInformationIconImageId(R.id.privacy_information_icon_imageview)
	        .build()));
		
		// Asks only for title, text, icon and call-to-action text; no main image is requested.
		moPubNative.makeRequest(new RequestParameters.Builder()
		.desiredAssets(EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
				RequestParameters.NativeAdAsset.TEXT,
			    RequestParameters.NativeAdAsset.ICON_IMAGE,
			    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT))
		.build());

	}
	
	/**
	 * Records the ad's network in the shared analytics list and then draws the ad into a possibly
	 * recycled holder. Ads from the first renderer registered in registerAdRenderers are skipped
	 * entirely below API 21.
	 */
	public static void renderNativeAd(NativeAd nativeAd, AdViewHolder viewHolder)
	{
		if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
		// The network is worked out by MessengerUtils from the loaded ad.
		AdNetwork adNetwork = MessengerUtils.getAdNetwork(nativeAd);
		NavItem analyticItem = null;
		// Looks for a nav item whose detail holds the network value and whose title holds the
		// native ad type; its iconRes field is used as a counter.
		for (NavItem item : AppState.getNavItems()) 
		{	if (adNetwork.value().equals(item.detail) && AdType.Native.value().equals(item.title)) 
			{	analyticItem = item;
				break;
			}
		}
		// The first native ad from a network adds a new item with count 1, and later ones
		// increment it.
		if (analyticItem != null)
			analyticItem.iconRes++;
		else 
		{	analyticItem = new NavItem();
			analyticItem.title = AdType.Native.value();
			analyticItem.detail = adNetwork.value();
			analyticItem.iconRes = 1;
			AppState.getNavItems().add(analyticItem);
		}

		// Detaches the previous ad's bindings from the recycled root view before the new ad is
		// drawn.
		nativeAd.clear(viewHolder.rootView);
		
		// Reset any "call to action" and other image views if necessary
		// to appease the view recycler gods.
		viewHolder.actionButton.setVisibility(View.VISIBLE);
		
		// Clears images and ad-choices views left over from the previous ad; the optional views
		// are reset only when this layout has them.
		viewHolder.iconView.setImageDrawable(null);
		viewHolder.privacyIconView.setImageDrawable(null);
		viewHolder.adChoicesLayout.removeAllViews();
		viewHolder.adChoicesFrame.removeAllViews();
		if (viewHolder.adChoice != null)
			viewHolder.adChoice.setImageDrawable(null);
		if (viewHolder.descriptionView != null)
			viewHolder.descriptionView.setVisibility(View.VISIBLE);

		// Rendering fills the views first; prepare then attaches impression and click tracking to
		// the same root view.
		nativeAd.renderAdView(viewHolder.rootView);
		nativeAd.prepare(viewHolder.rootView);
	}
}
