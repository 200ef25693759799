/*
 * Static helpers used across the app. Most stand alone: logging wrappers, private-file text I/O,
 * colour and distance maths, keyboard and view helpers, and HTML text. Several read shared app
 * state: location checks use the application's location listener and the city bounds from
 * ContentManager, while fonts and unit settings also come from ContentManager. The image helpers
 * write new JPEGs under StayApplication.downloadPath(). The image path runs through decode for the
 * sample size, then EXIF rotation, scaling and compression.
 */
package com.solrebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obnolin.mapkit.FIAnnotation;
import com.solrebex.activities.CityActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.countrypicker.Country;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the app: logging, files, images, keyboard, text and location.
 */
public class Utils
{
	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Thin wrappers over android.util.Log with the same tag and message arguments.
	 */
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t)
	{
		Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	/**
	 * Reads an app-private file, as written by writeStringToFile.
	 */
	public static String readStringFromFile(Context context, String fileName) throws IOException
	{
		InputStream in = context.openFileInput(fileName);
		try
		{
			byte[] buffer = new byte[8192];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int len;
			// read returns -1 only at end of stream, so a 0-byte read keeps looping. Bytes are
			// gathered whole and decoded as UTF-8 at the end, so a multi-byte character split
			// across buffers stays intact.
			while ((len = in.read(buffer)) >= 0)
			{
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	public static void writeStringToFile(Context context, String fileName, String content) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			out.write(content.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	public static Date getDateWithoutTime(Date date)
	{
		// Uses the default time zone, so the result is local midnight of that day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * True for the locales whose countries measure distances in miles.
	 */
	public static boolean localePrefersImperialUnits()
	{
		String country = Locale.getDefault().getCountry();
		// Depends only on the default locale's country, not on any app setting; an empty country
		// gives false.
		return "US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country);
	}

	public static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Gives an empty name, not null, when the package cannot be looked up.
			return "";
		}
	}

	/**
	 * The message of a server error body ({"Message":...} or {"Error":{"Type":...,"Message":...}}), else
	 * the body itself.
	 */
	public static String formatServerError(String content)
	{
		if (content == null)
		{
			return "";
		}
		try
		{
			JSONObject json = new JSONObject(content);
			JSONObject error = json.optJSONObject("Error");
			// For example, {"Error":{"Type":"Auth","Message":"Expired"}} gives "Auth: Expired".
			// Missing fields become empty strings, so {"Error":{}} gives ": ".
			if (error != null)
			{
				return error.optString("Type") + ": " + error.optString("Message");
			}
			// {"Message":"Busy"} gives "Busy". A JSON object without Message, or a body that is
			// not a JSON object, gives the body unchanged.
			return json.optString("Message", content);
		}
		catch (JSONException e)
		{
			return content;
		}
	}

	public static void showToastIfRunning(Context context, String text, int duration)
	{
		// Toasts are dropped while no activity is resumed.
		if (StayApplication.isRunning())
		{
			Toast.makeText(context, text, duration).show();
		}
	}

	public static void asyncDelete(final String path)
	{
		if (path == null)
		{
			return;
		}
		// Deletion runs on its own thread, so the caller does not wait on the file system.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				new File(path).delete();
			}
		}).start();
	}

	/**
	 * Great-circle distance in metres.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2)
	{
		// Haversine formula on a sphere of EARTH_RADIUS. For example, one degree of longitude
		// along the equator gives about 111,195 m.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The color with its saturation scaled and its value raised toward the given brightness.
	 */
	public static int getLightColor(int color, float saturation, float value, int alpha)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Saturation is multiplied, but brightness is only raised: brightness 0.3 with value 0.9
		// becomes 0.9, while brightness 0.95 stays 0.95.
		hsv[1] = hsv[1] * saturation;
		hsv[2] = Math.max(hsv[2], value);
		return Color.HSVToColor(alpha, hsv);
	}

	/**
	 * The color with its value scaled down by the given factor.
	 */
	public static int getDarkColor(int color, float factor, int alpha)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// A factor of 0.2 keeps 80% of the brightness; 1 gives black and 0 leaves the colour
		// unchanged.
		hsv[2] = hsv[2] * (1f - factor);
		return Color.HSVToColor(alpha, hsv);
	}

	public static String getUserAgentString(Context context)
	{
		// Format: package/version (Android release; model).
		return context.getPackageName() + "/" + getVersionName(context) + " (Android " + android.os.Build.VERSION.RELEASE + "; "
				+ android.os.Build.MODEL + ")";
	}

	/**
	 * An ID for a place found by the offline geocoder, made from its title and position.
	 */
	public static String fakeFIAnnotationPlaceID(FIAnnotation annotation)
	{
		// The same title and position always give the same ID, so a place keeps its ID across
		// searches.
		String key = annotation.getTitle() + "@" + annotation.getPosition().latitude + "," + annotation.getPosition().longitude;
		return "osm" + Integer.toHexString(key.hashCode());
	}

	/**
	 * True when the user's last known position lies within the city's bounds.
	 */
	public static boolean isInsideCity(Context context, String cityID)
	{
		Location location = getLastKnownLocation(context);
		// A null cityID, an unknown city or no location yields false.
		CityModel city = cityID == null ? null : ContentManager.getInstance().getCity(cityID);
		return location != null && city != null && isInside(city, location);
	}

	private static boolean isInside(CityModel city, Location location)
	{
		try
		{
			// Bounds are exclusive, so a point exactly on an edge is outside. Bounds are stored as
			// strings; a null or unparseable one throws, which is caught and treated as outside.
			return location.getLatitude() < Double.parseDouble(city.getNorth())
					&& location.getLatitude() > Double.parseDouble(city.getSouth())
					&& location.getLongitude() < Double.parseDouble(city.getEast())
					&& location.getLongitude() > Double.parseDouble(city.getWest());
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * The last position the app's location listener has seen, or null.
	 */
	public static Location getLastKnownLocation(Context context)
	{
		// Null while the application has not yet created its listener.
		return StayApplication.sLocationListener == null ? null : StayApplication.sLocationListener.getLastLocation();
	}

	public static CityModel getUserCurrentLocationCity(Activity activity)
	{
		Location location = getLastKnownLocation(activity);
		if (location != null)
		{
			// Returns the first city, in getAllCities order, whose bounds hold the point, so
			// overlapping cities are resolved by list order.
			for (CityModel city : ContentManager.getInstance().getAllCities())
			{
				if (isInside(city, location))
				{
					return city;
				}
			}
		}
		return null;
	}

	public static void hideSoftKeyboard(Context context, View view)
	{
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void hideSoftKeyboard(Activity activity, int viewID)
	{
		if (activity != null)
		{
			hideSoftKeyboard(activity, activity.findViewById(viewID));
		}
	}

	public static void showSoftKeyboard(Activity activity, View view)
	{
		if (activity != null && view != null)
		{
			// Focus is requested first because the input method shows only for the focused view.
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void showSoftKeyboard(Activity activity, int viewID)
	{
		if (activity != null)
		{
			showSoftKeyboard(activity, activity.findViewById(viewID));
		}
	}

	/**
	 * Shows the soft keyboard only when the device's keyboard configuration is the given one.
	 */
	public static void showSoftKeyboard(Activity activity, int viewID, int keyboard)
	{
		// keyboard is one of the Configuration.KEYBOARD_* constants; for example, KEYBOARD_NOKEYS
		// shows it only on devices without a hardware keyboard.
		if (activity != null && activity.getResources().getConfiguration().keyboard == keyboard)
		{
			showSoftKeyboard(activity, viewID);
		}
	}

	public static boolean isUsingHardwareKeyboard(Activity activity)
	{
		Configuration configuration = activity.getResources().getConfiguration();
		// Needs both a keyboard type other than none and the hard keyboard not hidden, so a
		// slide-out keyboard that is closed gives false.
		return configuration.keyboard != Configuration.KEYBOARD_NOKEYS
				&& configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	public static int displayWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Makes the view's bitmap background repeat.
	 */
	public static void forceTileMode(View view)
	{
		if (view != null)
		{
			Drawable background = view.getBackground();
			// Other drawable types are left unchanged.
			if (background instanceof BitmapDrawable)
			{
				((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}

	/**
	 * Scales the image down to fit within width x height, turns it upright and stores it as a new JPEG.
	 * 
	 * @return the new file's path, or null when the image can not be read
	 */
	public static String resizeAndSaveImage(String path, int width, int height)
	{
		// Decoding with width and height picks a sample size, then EXIF rotation turns the picture
		// upright; the scale below works on the rotated size.
		Bitmap bitmap = decodeRotateAndScaleBitmapFile(path, width, height);
		if (bitmap == null)
		{
			return null;
		}
		// Never enlarges. For example, 1000x750 fitted into 800x800 gives min(0.8, 1.07) = 0.8, so
		// the result is 800x600.
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		if (scale < 1f)
		{
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		String newPath = getUniqueImageFilePath();
		try
		{
			OutputStream out = new FileOutputStream(newPath);
			try
			{
				// Writes JPEG at quality 85 into a fresh file; an I/O failure returns null.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return newPath;
	}

	/**
	 * The file path of a content or file URI.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		// A file URI already holds the path. Other URIs are asked for the media DATA column,
		// giving null when the resolver returns no cursor or no row.
		if ("file".equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Decodes the image with a power-of-two sample size so that its width is no less than size.
	 */
	public static Bitmap decodeScaleBitmapFile(String path, int size)
	{
		// A height of 0 means only the width limits the sample size.
		return decode(path, size, 0);
	}

	public static Bitmap decodeRotateAndScaleBitmapFile(String path, int width, int height)
	{
		Bitmap bitmap = decode(path, width, height);
		if (bitmap == null)
		{
			return null;
		}
		int degrees = 0;
		try
		{
			// Only the three rotation values turn the picture; every other value, and an
			// unreadable file, leave it as decoded.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		}
		catch (IOException e)
		{
		}
		if (degrees == 0)
		{
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Rotation makes a new bitmap; for 90 and 270 degrees its width and height are swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static Bitmap decode(String path, int width, int height)
	{
		if (path == null)
		{
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image size into outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while the halved image still covers the target. For example, 4000
		// wide with width 1000 goes 1, 2, 4 and stops, since 4000/8 = 500 < 1000, so pixels are
		// read at 1000 wide. A width of 0 or less keeps the full size.
		while (width > 0 && options.outWidth / (sample * 2) >= width && (height <= 0 || options.outHeight / (sample * 2) >= height))
		{
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A new file path for a picture in the app's pictures folder.
	 */
	public static String getUniqueImageFilePath()
	{
		File dir = new File(StayApplication.downloadPath(), Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// A random UUID name makes each call a new file in the Pictures folder under downloadPath.
		return new File(dir, UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
	}

	/**
	 * The icon in the icon font, a space and the text.
	 */
	public static CharSequence mergeIconFontAndText(String icon, String text)
	{
		SpannableStringBuilder sb = new SpannableStringBuilder(icon);
		// The span is set before the space and text are appended, and EXCLUSIVE_EXCLUSIVE keeps it
		// from growing over them, so only the icon uses the icon font.
		sb.setSpan(new CustomTypefaceSpan("", ContentManager.getInstance().getIconFont()), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb.append(" ").append(text);
	}

	public static CharSequence getTextWithProximaNovaFont(String text, boolean bold)
	{
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		// bold picks the text font, otherwise the regular one; the family name passed is empty
		// because the typeface itself is used.
		sb.setSpan(new CustomTypefaceSpan("", bold ? ContentManager.getInstance().getTextFont()
				: ContentManager.getInstance().getRegularTextFont()), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/**
	 * The title of a new guide: the user's first name and the city's name.
	 */
	public static String defaultGuideName(CityModel city, UserModel user)
	{
		String cityName = city != null ? city.getName() : "";
		String firstName = user != null ? user.getFirstName() : null;
		// A first name F and a city C give "F's C". No user or an empty first name gives just the
		// city name, and no city gives "" or "F's ".
		return firstName != null && firstName.length() > 0 ? firstName + "'s " + cityName : cityName;
	}

	public static void showMissingGooglePlayServicesDialog(Activity activity, int errorCode)
	{
		// A flag in ContentManager keeps this dialog to one showing; it is set only when the error
		// code has a dialog to show.
		if (activity != null && !ContentManager.getInstance().getGooglePlayStoreChekDialogShown())
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, StayLocationListener.REQUEST_CODE_RECOVER_PLAY_SERVICES);
			if (dialog != null)
			{
				ContentManager.getInstance().setGooglePlayStoreChekDialogShown();
				dialog.show();
			}
		}
	}

	public static void registerOnClickListeners(int[] ids, View root, View.OnClickListener listener)
	{
		for (int id : ids)
		{
			View view = root.findViewById(id);
			// IDs absent from the view tree are skipped.
			if (view != null)
			{
				view.setOnClickListener(listener);
			}
		}
	}

	public static void registerOnClickListeners(int[] ids, Activity activity, View.OnClickListener listener)
	{
		registerOnClickListeners(ids, activity.getWindow().getDecorView(), listener);
	}

	/**
	 * Inflates a label layout into the parent's context and sets its text, or hides the text when null.
	 */
	public static View inflateViewLabel(Context context, ViewGroup parent, int layout, int textID, String text)
	{
		// Passing the parent with attachToRoot false gives the view the parent's layout params
		// without adding it to the parent.
		View view = LayoutInflater.from(context).inflate(layout, parent, false);
		TextView textView = (TextView) view.findViewById(textID);
		if (textView != null)
		{
			if (text != null)
			{
				textView.setText(text);
			}
			else
			{
				textView.setVisibility(View.GONE);
			}
		}
		return view;
	}

	public static String getStringExtra(Intent intent, String name, String defaultValue)
	{
		// Falls back to the default for a null intent and for a missing extra alike.
		String value = intent != null ? intent.getStringExtra(name) : null;
		return value != null ? value : defaultValue;
	}

	/**
	 * Shows the message when there is no network connection.
	 * 
	 * @return true when the connection is missing
	 */
	public static boolean networkConnectionMissing(Context context, String message)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected; only no active network, or a
		// disconnected one, shows the toast.
		boolean missing = network == null || !network.isConnectedOrConnecting();
		if (missing)
		{
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return missing;
	}

	/**
	 * Opens the city.
	 * 
	 * @param automatic true when the app enters the city by itself, false for the user's choice, which is
	 *            tracked
	 */
	public static void enterCity(Activity activity, String cityID, boolean automatic, String view, String cityName)
	{
		if (activity == null || cityID == null)
		{
			return;
		}
		// Only choices made by the user are tracked, with the screen's view name and the city ID.
		if (!automatic)
		{
			TrackingData trackingData = new TrackingData("EnterCity");
			trackingData.setView(view);
			trackingData.setCityID(cityID);
			Tracker.track(trackingData);
		}
		Intent intent = new Intent(activity, CityActivity.class);
		intent.putExtra("com.solrebex.city_id", cityID);
		activity.startActivity(intent);
	}

	public static String convertAccentsToRegularLetters(String text)
	{
		// NFD splits letters from their accents, then the combining marks are removed, so "Café"
		// becomes "Cafe". Letters without a decomposition, such as ø, stay.
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * The map pin of the category: categories 1 to 12 and 1001 (Facebook) have their own, the others
	 * share one.
	 */
	public static int getCategoryResIdForMapIcon(String categoryID, boolean blue)
	{
		int catID = 0;
		try
		{
			catID = Integer.parseInt(categoryID);
		}
		catch (NumberFormatException e)
		{
		}
		// Non-numeric IDs fall back to 0 and so use "other". For example, "7" with blue false
		// names categories_scaled_cat07_white.
		String name = catID >= 1 && catID <= 12 ? String.format(Locale.US, "cat%02d", catID) : catID == CategoryModel.LocalCategoryFacebookInt ? "facebook" : "other";
		try
		{
			// The drawable is looked up by name at run time; a missing field returns 0, which is
			// no resource.
			return R.drawable.class.getField("categories_scaled_" + name + (blue ? "" : "_white")).getInt(null);
		}
		catch (ReflectiveOperationException e)
		{
			return 0;
		}
	}

	@SuppressWarnings("deprecation")
	public static Spanned html(String html)
	{
		return Html.fromHtml(html);
	}

	/**
	 * The HTML format string filled with the HTML-escaped text.
	 */
	public static Spanned html(String format, String text)
	{
		// The text is escaped before formatting, so its <, > and & show as text while the format's
		// own markup stays in force; the format is expected to hold one %s.
		return html(String.format(format, TextUtils.htmlEncode(text)));
	}

	/**
	 * The text, whose {...} parts are shown in the accent color.
	 */
	public static Spanned addHtmlColor(String text)
	{
		// For example, "Open {now}" becomes "Open <font color=...>now</font>"; the braces must
		// come in pairs for the markup to close.
		return html(text.replace("{", "<font color=\"#2196F3\">").replace("}", "</font>"));
	}

	/**
	 * True for a build that can be debugged, which shows the developer settings.
	 */
	public static boolean isUserAdmin()
	{
		// Reads the debuggable flag from the application's own info, through ContentManager's
		// context.
		return (ContentManager.getInstance().getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String formatDistance(double metres, Context context)
	{
		if (ContentManager.getInstance().isUsingImperialUnits())
		{
			double miles = metres / 1609.344;
			// Below 0.1 mi, about 161 m, feet are shown: 100 m gives 328 ft, and 2000 m gives 1.2
			// mi.
			return miles < 0.1 ? String.format(Locale.getDefault(), "%d ft", Math.round(metres / 0.3048))
					: String.format(Locale.getDefault(), "%.1f mi", miles);
		}
		// Metric switches to kilometres at 1000 m, so 999 m gives "999 m" and 1500 m gives "1.5
		// km".
		return metres < 1000 ? String.format(Locale.getDefault(), "%d m", Math.round(metres))
				: String.format(Locale.getDefault(), "%.1f km", metres / 1000);
	}

	/**
	 * The country of the ISO code, named in the current language, or null for an unknown code.
	 */
	public static Country getCountry(String code, Context context)
	{
		if (code == null || code.length() == 0)
		{
			return null;
		}
		// An unknown code comes back empty or as the code itself, and both give null; the returned
		// country keeps the code in upper case.
		String name = new Locale("", code).getDisplayCountry();
		return name.length() == 0 || name.equalsIgnoreCase(code) ? null : new Country(code.toUpperCase(Locale.US), name);
	}

	public static void navigateUpTo(Activity activity, Intent upIntent)
	{
		NavUtils.navigateUpTo(activity, upIntent);
	}

	/**
	 * How long ago, in words.
	 */
	public static String fuzzyTime(Context context, long secondsAgo)
	{
		if (secondsAgo < 60)
		{
			return "just now";
		}
		// Units are in seconds, largest first, with a year of 365 days and a month of 30. The
		// first unit that fits at least once names the result.
		long[] units = { 60L * 60 * 24 * 365, 60L * 60 * 24 * 30, 60L * 60 * 24 * 7, 60L * 60 * 24, 60L * 60, 60L };
		String[] names = { "year", "month", "week", "day", "hour", "minute" };
		for (int i = 0; i < units.length; i++)
		{
			long n = secondsAgo / units[i];
			if (n > 0)
			{
				// For example, 90000 s is under a week but at least a day, giving "1 day ago";
				// 7200 s gives "2 hours ago".
				return n + " " + names[i] + (n > 1 ? "s" : "") + " ago";
			}
		}
		return "just now";
	}
}
