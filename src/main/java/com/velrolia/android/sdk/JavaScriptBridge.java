/*
 * Exposes methods to JavaScript running in a WebView and turns each call into either a Message
 * posted to the shared handler or an Intent started from the held context. Calls that change the
 * ad's state parse any JSON arguments into property objects and post them under an AditionView
 * what code; calls for phone, SMS, mail, maps, video, calendar and picture storage start
 * activities directly. Every failure, whether malformed JSON, an intent no app can handle or a
 * failed download, is reported back through sendErrorMessage as a MESSAGE_ERROR message naming the
 * bridge method that failed. The handler and context from the constructor are used by nearly every
 * method, so both must be set before JavaScript can call in.
 */
package com.velrolia.android.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.webkit.JavascriptInterface;

import com.velrolia.android.sdk.creativeProperties.ExpandProperties;
import com.velrolia.android.sdk.creativeProperties.OrientationProperties;
import com.velrolia.android.sdk.creativeProperties.ResizeProperties;
import com.velrolia.android.sdk.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the calls of the JavaScript into Android life cycle
 * Can be used for creating custom JS-Methods
 * 
 */
public class JavaScriptBridge {
	/**
	 * Bundle keys under which service() stores the service name and the enabled flag of a
	 * MESSAGE_SERVICE message.
	 */
	public static final String DATA_SERVICE_NAME = "SERVICE_NAME";
	public static final String DATA_ENABLED = "ENABLED";

	// key for Tracking-Event
	public static final String EVENT_NAME = "eventName";

	// key for Tracking-Event
	public static final String EVENT_PAYLOAD = "eventPayload";

	/**
	 * The context is used to start activities, check permissions and build dialogs, and the
	 * handler receives every Message this bridge posts; both are set once in the constructor and
	 * never replaced.
	 */
	private Context context = null;
	private Handler handler = null;

	public JavaScriptBridge(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * CJS service; CJS=ClientSideJavaScript
	 * 
	 * @param serviceName
	 * @param enabled
	 */
	@JavascriptInterface
	public void service(String serviceName, boolean enabled) {
		// Obtaining the message from the handler makes that handler its target, so sendMessage
		// below delivers it back to the same handler.
		Message message = this.handler.obtainMessage(AditionView.MESSAGE_SERVICE);
		Bundle bundle = new Bundle();
		bundle.putString(JavaScriptBridge.DATA_SERVICE_NAME, serviceName);
		bundle.putBoolean(JavaScriptBridge.DATA_ENABLED, enabled);
		message.setData(bundle);
		this.handler.sendMessage(message);
	}

	/**
	 * @param properties
	 *            JSON String
	 */
	@JavascriptInterface
	public void setOrientationProperties(final String properties) {
		try {
			// The constructor parses the JSON string and throws JSONException on malformed input,
			// which skips the post and sends an error message instead.
			OrientationProperties orientationProperties = new OrientationProperties(properties);
			Log.d(String.format("New OrientationProperties: %s", orientationProperties));
			Message message = this.handler.obtainMessage(AditionView.MESSAGE_ORIENTATION);
			Bundle bundle = new Bundle();
			// Stored under the same key that expand() uses for its orientation properties.
			bundle.putParcelable("orientationProperties", orientationProperties);
			message.setData(bundle);
			this.handler.sendMessage(message);
		} catch (JSONException e) {
			Log.e(e);
			sendErrorMessage(e.getMessage(), "setOrientationProperties");
		}
	}

	/**
	 * @param expandProperties
	 *            JSON String
	 * @param orientationProperties
	 *            JSON String
	 */
	@JavascriptInterface
	public void expand(final String expandProperties, final String orientationProperties) {
		// Delegates with a null url, so messages from this overload carry a null remoteUrl entry.
		this.expand(expandProperties, orientationProperties, null);
	}

	/**
	 * @param expandProperties
	 *            JSON String
	 * @param orientationProperties
	 *            JSON String
	 * @param url
	 *            to load e.g. a html document
	 */
	@JavascriptInterface
	public void expand(final String expandProperties, final String orientationProperties, final String url) {
		try {
			// Both strings are parsed before anything is posted, so if either one is malformed no
			// MESSAGE_EXPAND is sent, only the error.
			ExpandProperties expandProps = new ExpandProperties(expandProperties);
			OrientationProperties orientationProps = new OrientationProperties(orientationProperties);
			String log = 
			String.format("Expand expandProperties: { width: %d, height: %d, useCustomClose: %s, isModal: %s }", expandProps.getWidth(), expandProps.getHeight(), expandProps.isUseCustomClose(), expandProps.isModal()) +
			String.format(" orientationProperties: { allowOrientationChange: %s, forceOrientation:'%s' }", orientationProps.isAllowOrientationChange(), orientationProps.getForceOrientation()) +
			String.format(" remoteUrl: %s", url);
			Log.d(log);
			Message message = this.handler.obtainMessage(AditionView.MESSAGE_EXPAND);
			Bundle bundle = new Bundle();
			bundle.putParcelable("expandProperties", expandProps);
			bundle.putParcelable("orientationProperties", orientationProps);
			// url may be null here when the two-argument overload was called; the null is stored
			// as is.
			bundle.putString("remoteUrl", url);
			message.setData(bundle);
			this.handler.sendMessage(message);
		} catch (JSONException e) {
			Log.e(e);
			sendErrorMessage(e.getMessage(), "expand");
		}
	}

	/**
	 * @param properties
	 *            JSON String
	 */
	@JavascriptInterface
	public void resize(String properties) {
		try {
			// The raw string is logged before parsing, so malformed input still shows up in the
			// log ahead of the error.
			Log.d(String.format("Resize %s", properties));

			final Message message = this.handler.obtainMessage(AditionView.MESSAGE_RESIZE);
			Bundle bundle = new Bundle();
			// ResizeProperties is built inline, so a JSONException from it aborts the method
			// before sendMessage runs.
			bundle.putParcelable("resizeProperties", new ResizeProperties(properties));
			message.setData(bundle);
			this.handler.sendMessage(message);
		} catch (JSONException e) {
			Log.e(e);
			sendErrorMessage(e.getMessage(), "resize");
		}
	}

	/**
	 * CJS close
	 */
	@JavascriptInterface
	public void close() {
		Log.d("Close");
		// Carries no data; the what code alone identifies the request, as in show() and hide().
		Message msg = this.handler.obtainMessage(AditionView.MESSAGE_CLOSE);
		this.handler.sendMessage(msg);
	}

	/**
	 * CJS show
	 */
	@JavascriptInterface
	public void show() {
		Log.d("show");
		Message msg = this.handler.obtainMessage(AditionView.MESSAGE_SHOW);
		this.handler.sendMessage(msg);
	}

	/**
	 * CJS hide
	 */
	@JavascriptInterface
	public void hide() {
		Log.d("hide");
		Message message = this.handler.obtainMessage(AditionView.MESSAGE_HIDE);
		this.handler.sendMessage(message);
	}

	/**
	 * CJS open
	 * 
	 * @param urlString
	 */
	@JavascriptInterface
	public void open(String urlString) {
		Log.d("open" + urlString);
		Message msg = this.handler.obtainMessage(AditionView.MESSAGE_OPEN);
		Bundle bundle = new Bundle();
		// The url is forwarded unchanged under the key url; nothing here checks its form.
		bundle.putString("url", urlString);
		msg.setData(bundle);
		this.handler.sendMessage(msg);
	}

	/**
	 * CJS makeCall
	 * 
	 * @param number
	 *            to call
	 */
	@JavascriptInterface
	public void makeCall(String number) {
		Log.d("makeCall" + number);
		// An empty string is rejected with an error instead of opening the dialer.
		if (number.length() > 0) {
			Uri uri = Uri.parse("tel:" + number);
			// ACTION_DIAL only pre-fills the dialer with the tel: URI; the user still has to place
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			// Starting an activity from a context that is not an Activity requires NEW_TASK; the
			// same flag is set for SMS, mail and maps.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				this.context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(e);
				sendErrorMessage("No activity found for making a call", "makeCall");
			}
		} else {
			sendErrorMessage("Invalid number: " + number, "makeCall");
		}
	}

	/**
	 * CJS sendSMS
	 * 
	 * @param number
	 * @param message
	 */
	@JavascriptInterface
	public void sendSMS(String number, String message) {
		Log.d("sendSMS" + number + " " + message);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("address", number);
		intent.putExtra("sms_body", message);
		// The vnd.android-dir/mms-sms type is what routes this VIEW intent to a messaging app,
		// with the address and sms_body extras pre-filling recipient and text.
		intent.setType("vnd.android-dir/mms-sms");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(e);
			sendErrorMessage("No activity found for sending a sms", "sendSMS");
		}
	}

	/**
	 * CJS sendMail
	 * 
	 * @param to
	 *            recipient address
	 * @param subject
	 * @param message
	 * @param html
	 *            if true the message body will be sent as HTML
	 */
	@JavascriptInterface
	public void sendMail(String to, String subject, String message, boolean html) {
		Log.d("sendMail" + to + " " + subject + " " + message + " " + html);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The html flag only changes the MIME type; the message text is passed unchanged in both
		// cases.
		if (html) {
			intent.setType("text/html");
		} else {
			intent.setType("text/plain");
		}
		// EXTRA_EMAIL takes a String array, so the single recipient is wrapped in a one-element
		// array.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(e);
			sendErrorMessage("No activity found for sending a email", "sendMail");
		}
	}

	/**
	 * CJS openMap
	 * 
	 * @param mapUrl
	 */
	@JavascriptInterface
	public void openMap(String mapUrl) {
		Log.d("openMap" + mapUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The map URL is parsed as given, and whichever app handles its scheme is the one that
		// opens.
		intent.setData(Uri.parse(mapUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(e);
			sendErrorMessage("No activity found for openining a map url", "openMap");
		}
	}

	/**
	 * CJS playVideo
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void playVideo(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Data and type are set in one call because a separate setType would clear the data URI
		// again.
		intent.setDataAndType(Uri.parse(url), "video/*");
		try {
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(e);
			sendErrorMessage("No activity found for playing video", "playVideo");
		}
	}

	/**
	 * CJS createEvent; the event lasts one hour
	 * 
	 * @param start
	 *            begin time in milliseconds
	 * @param title
	 * @param body
	 */

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void createEvent(String start, String title, String body) {
		// start is milliseconds as text and the end is fixed one hour later; for example start
		// "1000" gives an end of 3601000.
		long startEventTime = Long.parseLong(start);

		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(Events.CONTENT_URI);
		intent.putExtra(Events.TITLE, title);
		intent.putExtra(Events.DESCRIPTION, body);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startEventTime);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startEventTime + DateUtils.HOUR_IN_MILLIS);
		try {
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(e);
			sendErrorMessage("No activity found for creating an event", "createEvent");
		}
	}

	/**
	 * CJS createCalendarEvent
	 * 
	 * @param eventJsonString
	 *            JSON String describing the event
	 */

	@JavascriptInterface
	public void createCalendarEvent(String eventJsonString) {
		Log.d("createCalendarEvent" + eventJsonString);
		try {
			JSONObject properties = new JSONObject(eventJsonString);

			Intent intent = new Intent();
			
			String titleKey, eventLocationKey, descriptionKey, beginTimeKey, endTimeKey, eventStatusKey, rruleKey;
			// Older releases get an ACTION_EDIT intent with the event item MIME type, newer ones
			// ACTION_INSERT on Events.CONTENT_URI. The extra keys are chosen here so the code
			// below writes each extra only once; only the recurrence key differs between the
			// branches.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				intent.setAction(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");

				titleKey = Events.TITLE;
				eventStatusKey = Events.STATUS;
				eventLocationKey = Events.EVENT_LOCATION;
				descriptionKey = Events.DESCRIPTION;
				beginTimeKey = CalendarContract.EXTRA_EVENT_BEGIN_TIME;
				endTimeKey = CalendarContract.EXTRA_EVENT_END_TIME;
				rruleKey = "rrule";
			} else {
				intent.setAction(Intent.ACTION_INSERT);
				intent.setData(Events.CONTENT_URI);

				titleKey = Events.TITLE;
				eventLocationKey = Events.EVENT_LOCATION;
				descriptionKey = Events.DESCRIPTION;
				beginTimeKey = CalendarContract.EXTRA_EVENT_BEGIN_TIME;
				endTimeKey = CalendarContract.EXTRA_EVENT_END_TIME;
				eventStatusKey = Events.STATUS;
				rruleKey = Events.RRULE;
			}
			// isNull is true both for a missing key and for a JSON null, so either case leaves
			// that extra out.
			if (!properties.isNull("description")) {
				intent.putExtra(titleKey, properties.getString("description"));
			}
			
			if (!properties.isNull("location")) {
				intent.putExtra(eventLocationKey, properties.getString("location"));
			}
			if (!properties.isNull("summary")) {
				intent.putExtra(descriptionKey, properties.getString("summary"));
			}
			// start is required: a missing key throws JSONException and an unparsable value throws
			// ParseException, and both end in an error message with no activity started.
			intent.putExtra(beginTimeKey, this.parseDate(properties.getString("start")).getTime());
			if (!properties.isNull("end")) {
				intent.putExtra(endTimeKey, this.parseDate(properties.getString("end")).getTime());
			}
			if (!properties.isNull("status")) {
				// -1 means the word had no mapping, so the status extra is left out.
				int status = this.getStatusCode(properties.getString("status"));
				if (status != -1) {
					intent.putExtra(eventStatusKey, status);
				}
			}
			
			if (!properties.isNull("recurrence")) {
				JSONObject recurrence = properties.getJSONObject("recurrence");
				if (!recurrence.isNull("frequency")) {
					// The frequency is upper-cased and every rule part ends with a semicolon, so
					// "weekly" gives "FREQ=WEEKLY;".
					String rrule = "FREQ="+ recurrence.getString("frequency").toUpperCase() + ";";
					if (!recurrence.isNull("interval")) {
						rrule += "INTERVAL=" + recurrence.getInt("interval") + ";";
					}
					if (!recurrence.isNull("expires")) {
						// The expiry is parsed with its own offset and written back as UTC, which
						// is the form UNTIL needs.
						rrule += "UNTIL=" + this.formatDateToRFC5545Compliance(this.parseDate(recurrence.getString("expires"))) + ";";
					}
					if (!recurrence.isNull("daysInWeek")) {
						JSONArray daysInWeek = recurrence.getJSONArray("daysInWeek");
						if (daysInWeek.length() > 0) {
							String rruleByDay = "";
							// Each weekday number is mapped through weekDayToString and prefixed
							// with a comma, so [1,3] first builds ",MO,WE".
							for (int i = 0; i < daysInWeek.length(); i++) {
								rruleByDay += "," + weekDayToString(daysInWeek.getInt(i));
							}
							// Drops the leading comma, turning ",MO,WE" into "MO,WE"; the length
							// check above ensures there is at least one character to drop.
							rruleByDay = rruleByDay.substring(1);
							rrule += "BYDAY=" + rruleByDay + ";" ;
						}
					}
					if (!recurrence.isNull("daysInMonth")) {
						JSONArray daysInMonth = recurrence.getJSONArray("daysInMonth");
						if (daysInMonth.length() > 0) {
							// join writes the array elements as JSON text separated by commas, so
							// [1,15] gives "BYMONTHDAY=1,15;".
							rrule += "BYMONTHDAY=" + daysInMonth.join(",") + ";" ;
						}
						
					}
					if (!recurrence.isNull("daysInYear")) {
						JSONArray daysInYear = recurrence.getJSONArray("daysInYear");
						if (daysInYear.length() > 0) {
							rrule += "BYYEARDAY=" + daysInYear.join(",") + ";" ;
						}
					}
					
					if (!recurrence.isNull("monthsInYear")) {
						JSONArray monthsInYear = recurrence.getJSONArray("monthsInYear");
						if (monthsInYear.length() > 0) {
							rrule += "BYMONTH=" + monthsInYear.join(",") + ";" ;
						}
					}
					// For frequency "weekly", interval 2 and daysInWeek [1,3] the rule at this
					// point is "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;".
					Log.d(rrule);
					intent.putExtra(rruleKey, rrule);
				}
			}
			
			if (!properties.isNull("reminder")) {
				
			}

			// Reached only when every parsing step succeeded; any exception above means no
			// activity is started.
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(e);
			sendErrorMessage("No activity found for creating an event", "createCalendarEvent");
		} catch (JSONException e) {
			Log.e(e);
			sendErrorMessage(e.getMessage(), "createCalendarEvent");
		} catch (ParseException e) {
			Log.e(e);
			sendErrorMessage("Cannot parse date. " + e.getMessage(), "createCalendarEvent");
		}
	}
	
	
	/**
	 * Maps tentative, confirmed and cancelled to the Events status constants; pending and any
	 * other word return -1.
	 */
	private int getStatusCode(String status) {
		int result = -1;
		if (status.equals("pending")) {
		} else if (status.equals("tentative")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				result = CalendarContract.Events.STATUS_TENTATIVE;
			}  else {
				result = Events.STATUS_TENTATIVE;
			}
		} else if (status.equals("confirmed")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				result = CalendarContract.Events.STATUS_CONFIRMED;
			}  else {
				result = Events.STATUS_CONFIRMED;
			}
		} else if (status.equals("cancelled")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				result = CalendarContract.Events.STATUS_CANCELED;
			}  else {
				result = Events.STATUS_CANCELED;
			}
		}
		return result;
	}


	/**
	 * CJS request
	 * 
	 * @param url
	 * @param callbackFunctionNameString
	 */
	@JavascriptInterface
	public void request(String url, String callbackFunctionNameString) {
		// Logs its arguments and returns; nothing is posted to the handler and no callback is
		// invoked, the same as in addAsset and removeAsset.
		Log.d("request" + url + " " + callbackFunctionNameString);
	}

	/**
	 * CJS addAsset
	 * 
	 * @param url
	 * @param callbackFunctionNameString
	 */
	@JavascriptInterface
	public void addAsset(String url, String callbackFunctionNameString) {
		Log.d("addAsset" + url + " " + callbackFunctionNameString);
	}

	/**
	 * CJS removeAsset
	 * 
	 * @param url
	 * @param callbackFunctionNameString
	 */
	@JavascriptInterface
	public void removeAsset(String url, String callbackFunctionNameString) {
		Log.d("removeAsset" + url + " " + callbackFunctionNameString);
	}

	/**
	 * CJS storePicture
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void storePicture(String url) {
		Log.d("storePicture url:" + url);

		// The download only starts once write permission is granted and external storage is
		// mounted; otherwise an error is sent and nothing is fetched.
		if (hasPermissionToWriteToExternalStorage()) {			
			BitmapDownloaderTask bitmapDownloaderTask = new BitmapDownloaderTask();
			// A new task is created on every call because an AsyncTask instance can be executed
			// only once.
			bitmapDownloaderTask.execute(url);
		} else {
			sendErrorMessage("No permission to write to external storage or external storage is not mounted", "storePicture");
		}
	}

	private boolean hasPermissionToWriteToExternalStorage() {
		// Both conditions must hold; checkCallingOrSelfPermission also counts a permission held by
		// this app itself.
		return (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Downloads the image on a worker thread, then asks the user on the UI thread whether to keep
	 * the stored file.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, File> {
		@Override
		protected File doInBackground(String... urls) {
			// Only the first url is used; a null result signals that the download or the write
			// failed.
			return HTTPConnection.downloadAndStoreImage(urls[0]);
		}

		@Override
		protected void onPostExecute(final File result) {
			// On failure the user sees no dialog, only the error message sent to the handler.
			if (result == null) {
				sendErrorMessage("The picture could not be downloaded", "storePicture");
				return;
			}
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder
					.setCancelable(true)
					.setMessage("Store image on SDCard?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes keeps the file and hands it to the media scanner so the
									// system media index picks it up.
									new MediaScannerWrapper(context, 
											result.getAbsolutePath(), "image/*").scan();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// No deletes the file that the background step already wrote.
									result.delete();
								}
							}).show();
		}
	}

	/**
	 * Wraps a MediaScannerConnection for one file; calling scan() connects, the connected callback
	 * scans the file, and the completion callback disconnects.
	 */
	public class MediaScannerWrapper implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;

		public MediaScannerWrapper(Context ctx, String filePath, String mime) {
			mPath = filePath;
			mMimeType = mime;
			mConnection = new MediaScannerConnection(ctx, this);
		}

		public void scan() {
			// connect() returns at once; the scan itself starts later, in onMediaScannerConnected.
			mConnection.connect();
		}

		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, mMimeType);
			Log.d("media file scanned: " + mPath);
		}

		public void onScanCompleted(String path, Uri uri) {
			// Disconnecting only after the scan completes keeps the connection open for as long as
			// the scan runs.
			mConnection.disconnect();
		}
	}

	/**
	 * errorObject names the bridge method that failed, so the receiver can tell which call the
	 * message belongs to.
	 */
	private void sendErrorMessage(String message, String errorObject) {
		Message msg = this.handler.obtainMessage(AditionView.MESSAGE_ERROR);
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putString("errorObject", errorObject);
		msg.setData(bundle);
		this.handler.sendMessage(msg);
	}



	/**
	 * Tries the pattern with seconds first and falls back to hours and minutes only; if both fail,
	 * the second ParseException reaches the caller. Z expects a numeric offset such as +0100. New
	 * formatters are made on each call, so none are shared between threads.
	 */
	private Date parseDate(String dateString) throws ParseException {
		Date result = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat simpleDateFormatWithMinutes = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
		try {
			result = simpleDateFormat.parse(dateString);
		} catch (ParseException e) {
			result = simpleDateFormatWithMinutes.parse(dateString);
		}
		return result;
	}

	private String formatDateToRFC5545Compliance(Date date) {
		// Writes the date in UTC as digits with a T separator and a literal Z suffix, the basic
		// form used for UNTIL.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(date);
	}

	/**
	 * Maps 0 to 6, Sunday first, onto the two-letter day codes; any other value returns null.
	 */
	private String weekDayToString(int weekDay) {
		String result = null;
		switch (weekDay) {
		case 0:
			result = "SU";
			break;
		case 1:
			result = "MO";
			break;
		case 2:
			result = "TU";
			break;
		case 3:
			result = "WE";
			break;
		case 4:
			result = "TH";
			break;
		case 5:
			result = "FR";
			break;
		case 6:
			result = "SA";
			break;
		}
		return result;
	}

	/**
	 * Shared helper that posts a name and payload pair under the EVENT_NAME and EVENT_PAYLOAD
	 * keys, using the what code the caller passes in.
	 */
	private void sendMessage(String eventName, String eventPayload, int what) {
		Message message = this.handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(JavaScriptBridge.EVENT_NAME, eventName);
		bundle.putString(JavaScriptBridge.EVENT_PAYLOAD, eventPayload);
		message.setData(bundle);
		this.handler.sendMessage(message);
	}

	/**
	 * CJS fireEvent
	 * 
	 * @param eventName
	 * @param eventPayload
	 */
	@JavascriptInterface
	public void fireEvent(String eventName, String eventPayload) {
		// Both strings are forwarded as they are, without any parsing, under MESSAGE_JS_EVENT.
		this.sendMessage(eventName, eventPayload, AditionView.MESSAGE_JS_EVENT);
	}
}
