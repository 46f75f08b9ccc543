/*
 * Static helpers shared across the app: custom and plain alert dialogs, lookups of the SIM's
 * country in a list of Country entries, input checks, reading the device's contacts, reading bytes
 * from a content Uri, formatting colors and capturing a view as a bitmap. The custom dialogs share
 * two static fields. mAlert holds the one dialog on screen, and LAYOUT_ID_CURRENT names the layout
 * to inflate next. Call setDialogLayoutID just before a showDialog call for it to take effect,
 * since each of those calls sets the layout back to the default afterwards.
 */
package com.cyvaren.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.entities.ContactBase;
import com.cyvaren.android.entities.Country;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/*
 * This class holds all static methods that used to get system attributes or helper.
 */
public class Utils {

	/**
	 * The single custom dialog currently shown. While it is non-null, any showDialog call builds
	 * its view but shows nothing, and only the dialog's own button handlers set it back to null.
	 */
	static AlertDialog mAlert = null;
	/**
	 * The layout inflated by the next showDialog call. It must contain dialog_message and
	 * dialog_btn_1, plus dialog_btn_2 for the two-button form, because those views are looked up
	 * and used without null checks.
	 */
	private static int LAYOUT_ID_CURRENT = R.layout.dialog;

	/**
	 * Applies to one dialog only, because every showDialog overload and showOkDialog set the field
	 * back to R.layout.dialog after building.
	 */
	public static void setDialogLayoutID(int layoutId) {
		LAYOUT_ID_CURRENT = layoutId;
	}

	public static void hideSoftKeyboard(Activity activity) {
		// Any exception raised while getting the service or the focused window's token is printed
		// and not rethrown.
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputMethodManager.isAcceptingText()) {
				L.i("Keyboard is active and closed .");
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showOkDialog(Context c, final String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		// Uses the platform's built-in layout rather than LAYOUT_ID_CURRENT, and never touches
		// mAlert, so it can appear while a custom dialog is open. It is not cancelable, so only
		// the OK button closes it.
		builder.setMessage(text).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// A layout chosen with setDialogLayoutID before this call is used up here without being
		// used.
		LAYOUT_ID_CURRENT = R.layout.dialog;
	}

	/**
	 * Show custom message.
	 * 
	 * @param c
	 * @param text
	 */
	public static void showDialog(Context c, final String text) {
		// Back press and outside touch can close this form.
		showDialog(c, text, true);
	}

	public static void showDialog(Context c, final String text, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(LAYOUT_ID_CURRENT, null);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		message.setText(text);

		dialog.findViewById(R.id.dialog_btn_1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the slot after dismissing lets the next showDialog call show a new
				// dialog.
				mAlert.dismiss();
				mAlert = null;
			}
		});

		builder.setView(dialog);

		// If another custom dialog is still open, this one is dropped without being shown.
		if (mAlert == null) {
			mAlert = builder.create();
			mAlert.setCancelable(cancelable);
			mAlert.show();
		}
		LAYOUT_ID_CURRENT = R.layout.dialog;
	}

	/**
	 * Show custom message & mark the dialog as done.
	 * 
	 * @param c
	 * @param text
	 */
	public static void showDialog(final Context c, final String text, final Interfaces.ItaskDone listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(LAYOUT_ID_CURRENT, null);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		message.setText(text);
		dialog.findViewById(R.id.dialog_btn_1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlert.dismiss();
				// The listener runs before mAlert is cleared, so a showDialog call made from
				// inside the listener finds the slot taken and shows nothing.
				listener.onTaskIsDone(true);
				mAlert = null;
			}
		});
		if (mAlert == null) {
			builder.setView(dialog);
			mAlert = builder.create();
			mAlert.show();
		}
		LAYOUT_ID_CURRENT = R.layout.dialog;
	}

	public static void showDialog(Context c, String text, String Possitive, String Negative, final Interfaces.IresultReceived listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(LAYOUT_ID_CURRENT, null);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		message.setText(text);

		Button p = (Button) dialog.findViewById(R.id.dialog_btn_1);
		Button n = (Button) dialog.findViewById(R.id.dialog_btn_2);
		// The second button is made visible only by the two-button forms.
		n.setVisibility(View.VISIBLE);
		p.setText(Possitive);
		n.setText(Negative);

		// Not cancelable, so the dialog closes only through one of its two buttons, and each
		// button reports to the listener.
		builder.setCancelable(false);

		dialog.findViewById(R.id.dialog_btn_1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlert.dismiss();
				// The positive button reports true and the negative button reports false. The
				// second argument is null in both cases.
				listener.onResultReceived(true, null);
				mAlert = null;
			}
		});

		dialog.findViewById(R.id.dialog_btn_2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlert.dismiss();
				listener.onResultReceived(false, null);
				mAlert = null;
			}
		});
		if (mAlert == null) {
			builder.setView(dialog);
			mAlert = builder.create();
			mAlert.show();
		}
		LAYOUT_ID_CURRENT = R.layout.dialog;
	}

	/**
	 * Always inflates R.layout.dialog, and neither reads nor resets LAYOUT_ID_CURRENT. The view
	 * group only gives the layout its parameters; the layout is not attached to it.
	 */
	public static void showDialog2(Context c, final String text, final String Possitive, final String Negative, ViewGroup view,
			final Interfaces.IresultReceived listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.dialog, view, false);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		message.setText(text);

		Button p = (Button) dialog.findViewById(R.id.dialog_btn_1);
		Button n = (Button) dialog.findViewById(R.id.dialog_btn_2);
		n.setVisibility(View.VISIBLE);
		p.setText(Possitive);
		n.setText(Negative);

		dialog.findViewById(R.id.dialog_btn_1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlert.dismiss();
				listener.onResultReceived(true, null);
				mAlert = null;
			}
		});

		dialog.findViewById(R.id.dialog_btn_2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlert.dismiss();
				listener.onResultReceived(false, null);
				mAlert = null;
			}
		});
		if (mAlert == null) {
			builder.setView(dialog);
			mAlert = builder.create();
			mAlert.show();
		}
	}

	public static String getCountryPhoneCode(Context c, ArrayList<Country> countries) {
		TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM ISO code is upper-cased to match Country codes such as "US". With no SIM the
		// code is empty, nothing matches and the result is "".
		String countryID = manager.getSimCountryIso().toUpperCase();

		return Utils.getCountryPhoneCode(c, countries, countryID);

	}
	
	public static int getTimeOffset(){
		Calendar calendar = new GregorianCalendar();
		TimeZone timeZone = calendar.getTimeZone();
		// Milliseconds from UTC for the default time zone, without daylight saving. For example,
		// UTC+2 gives 7200000.
		return timeZone.getRawOffset();
	}

	public static String getCountryPhoneCode(Context c, ArrayList<Country> countries, String countryId) {
		// The first matching ISO code wins, and "" is returned when none matches.
		String countryPhoneCode = "";
		for (Country country : countries) {
			if (country.getISOCode().equals(countryId)) {
				countryPhoneCode = country.getDialCode();
				break;
			}
		}

		return countryPhoneCode;

	}

	public static Country getUserCountry(Context c, ArrayList<Country> countries) {
		// Stays null when the SIM country is not in the list.
		Country userCountry = null;
		TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String countryID = manager.getSimCountryIso().toUpperCase();
		for (Country country : countries) {

			if (country.getISOCode().equals(countryID)) {

				userCountry = country;
				break;
			}
		}
		return userCountry;
	}

	public static Country getDefaultUSCountry(ArrayList<Country> countries) {
		Country country = null;
		for (Country c : countries) {

			// Returns null if the list has no "US" entry.
			if (c.getISOCode().equals("US")) {

				country = c;
				break;
			}
		}
		return country;
	}

	public static String GetCountryFullName(Context c, ArrayList<Country> countries) {
		String countryName = "";
		TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String countryID = manager.getSimCountryIso().toUpperCase();
		for (Country country : countries) {
			if (country.getISOCode().equals(countryID)) {
				countryID = country.getISOCode();
				countryName = country.getName();
				break;
			}
		}
		// Gives "CODE - name" on a match. With no match the name part is empty, leaving the
		// upper-cased SIM code followed by " - ".
		return countryID + " - " + countryName;
	}

	public static boolean isAlpha(String name) 
	{
		// Needs at least one ASCII letter and nothing else, so "" and accented letters give false.
		// A null name throws.
		return name.matches("[a-zA-Z]+");
	}

	public static boolean isContainsLettersOrEmpty(String name) 
	{
		// Null or empty counts as valid. Otherwise only ASCII letters, hyphens and spaces are
		// allowed, so "ab-c d" passes and "ab'c" fails.
		if (name == null || name.length() < 1)
			return true;
		return name.matches("[a-zA-Z\\- ]+");
	}

	public static boolean isSevenYearsOld(Date birthday) 
	{

		Calendar cal = Calendar.getInstance();
		// We want to subtract x years from the current time and use it for a
		// comparison. We could convert this to milliseconds and use before(),
		// but it's more readable to use Calendar.

		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 7);
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		// The cutoff is the current moment moved back seven years, keeping the same time of day.
		// The check is strict, so a birthday exactly at the cutoff returns false.
		Date dateSevenYearsAgo = cal.getTime();

		return birthday.before(dateSevenYearsAgo);

	}

	/*
	 * This method return list of the details in Contacts.
	 */ 
	public static List<ContactBase> getNamePhoneAndImageDetails(Context c) 
	{
		// Holds normalized numbers from all contacts. A number shared by two contacts is therefore
		// kept only for the first contact the cursor returns.
		List<String> phonesAdded = new ArrayList<String>();
		List<ContactBase> contacts = new ArrayList<ContactBase>();

		ContentResolver cr = c.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (cur.getCount() > 0) 
		{
			while (cur.moveToNext()) 
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String photoId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				// Only contacts whose HAS_PHONE_NUMBER parses above zero get the per-contact phone
				// query.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[] { id }, null);
					String phoneNo = null;
					while (pCur.moveToNext()) {
						phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						// replaceAll takes a regex, so Pattern.quote keeps "." and "(" from acting
						// as metacharacters. For example, "00 12 (3)-4.5" becomes "0012345".
						phoneNo = phoneNo.replaceAll(Pattern.quote("-"), "");
						phoneNo = phoneNo.replaceAll(Pattern.quote(")"), "");
						phoneNo = phoneNo.replaceAll(Pattern.quote("("), "");
						phoneNo = phoneNo.replaceAll(Pattern.quote("."), "");
						phoneNo = phoneNo.replaceAll(Pattern.quote(" "), "");
						if (phoneNo.startsWith("00")) {
							// Only the leading "00" becomes "+", so "0012345" becomes "+12345".
							phoneNo = phoneNo.replaceFirst("00", "+");
						}

						Uri photoUri = null;
						if (photoId != null) {
							// The photo Uri is the Data row named by PHOTO_ID. Every number of one
							// contact shares it.
							photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(photoId));
						}
						if (!phonesAdded.contains(phoneNo)) {
							phonesAdded.add(phoneNo);
							// One ContactBase is created per distinct normalized number, so a
							// contact with two different numbers yields two entries.
							contacts.add(new ContactBase(name, phoneNo, photoUri));
						}
					}

					pCur.close();
				}
			}
		}
		cur.close();

		return contacts;
	}

	public static boolean isUserRegisterd(Context c) {
		// Registration means both stored values are non-null. Empty strings still count.
		return CyvarenPrefs.getUserName(c) != null && CyvarenPrefs.getPassword(c) != null;
	}

	/**
	 * Get byte array from given Uri.
	 * 
	 * @param c - Context
	 * @param uri - Selcted image uri.
	 * @return Byte array.
	 */
	public static byte[] getByteArrayFromUri(Context c, Uri uri) {
		InputStream iStream;
		byte buffer[] = null;
		// Returns null when uri is null or when opening or reading throws IOException.
		if (uri != null) {
			try {
				iStream = c.getContentResolver().openInputStream(uri);
				buffer = getBytes(iStream);
				iStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	public static byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		// Reads up to 1024 bytes per call until read returns -1. The stream is left open for the
		// caller to close.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * This method return RGB List from HEX.
	 * @param color - HEX value
	 * @param seperator - seperator character.
	 * @return String of RGB Color with seperator.
	 */
	public static String hexToRGB(int color, String seperator) {
		float r = ((color >> 16) & 0xFF); // Extract the RR byte
		float g = ((color >> 8) & 0xFF); // Extract the GG byte
		float b = ((color >> 0) & 0xFF); // Extract the BB byte

		// The components are floats and the top byte is ignored. For example, 0xFF8000 with ","
		// gives "255.0,128.0,0.0".
		return r + seperator + g + seperator + b;
	}

	/**
	 * Is EditText text empty?
	 * 
	 * @param etText
	 * @return true or false
	 */
	public static boolean isEditTextEmpty(EditText etText) {

		// Text made only of whitespace counts as empty.
		if (etText.getText().toString().trim().length() <= 0) {
			return true;
		}

		return false;

	}

	/**
	 * Is Contain 0 in first character? Remove it.
	 * 
	 * @param phoneNumber - user phone number.
	 * @return modified phone number.
	 */
	public static String removeZeroFromPhoneNumber(String phoneNumber) {
		String result = phoneNumber;
		// phoneNumber must be non-empty, because charAt(0) throws on "". Only one leading zero is
		// removed, so "007" becomes "07".
		char firstNumber = phoneNumber.charAt(0);

		if (firstNumber == '0') {
			result = phoneNumber.substring(1, phoneNumber.length());
		}
		L.d("firstNumber = " + firstNumber);
		return result;
	}

	public static Bitmap screenShot(View view) {
		// The view must already be laid out. A zero width or height makes createBitmap throw
		// IllegalArgumentException. Otherwise the view draws its current state into a bitmap of
		// its own size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
