package com.ralravel.zalo.zalosdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * The SDK's shared helpers.
 */
public class Utils {
	public static boolean isExternalStorageAvailable() {
		// Only MEDIA_MOUNTED counts; a read-only mount does not.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/** Unpacks a Base64-encoded zip into folder, creating the folders its entries name. */
	public static void decompress(String base64Zip, String folder) throws IOException {
		byte[] zip = Base64.decode(base64Zip, Base64.DEFAULT);
		ZipInputStream in = new ZipInputStream(
				new ByteArrayInputStream(zip));
		try {
			ZipEntry entry;
			// Entries are written in zip order, and a file already present under the same name is
			// overwritten.
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made even when the zip has no directory entries for them.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// read stops at the end of the current entry, so each file gets only its own
					// bytes.
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			// Closing the zip stream also closes the byte stream beneath it.
			in.close();
		}
	}

	/** The fixed orientation matching the screen's current shape. */
	public static int getScreenOrientation(WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		// A square screen counts as portrait.
		return dm.widthPixels > dm.heightPixels
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** A copy of the bitmap with corners rounded by an eighth of its width. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Example: a 160 px wide bitmap gets 20 px corners.
		float radius = bitmap.getWidth() / 8f;
		canvas.drawRoundRect(rect, radius, radius, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the rectangle
		// must be drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable yields its own bitmap, at its own size.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(
				Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// This changes the drawable's bounds, and they stay changed for its later draws.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The view with that id must be a TextView in the activity's layout, or a null or cast
	 * exception is thrown.
	 */
	public static void setTextViewContent(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Whole number with "." between thousands: 20000 gives "20.000". */
	public static String longToStringNoDecimal(long value) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Only the grouping separator is set; the other symbols come from the default locale.
		symbols.setGroupingSeparator('.');
		// Example: 1234567 gives "1.234.567" and 0 gives "0".
		return new DecimalFormat("#,##0", symbols).format(value);
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** Whether amount lies within min and max; -1 leaves that side unbounded. */
	public static boolean filterAmount(int min, int max, long amount) {
		// Both bounds are inclusive. Example: min 1000 with max -1 accepts any amount of 1000 or
		// more.
		return (min == -1 || amount >= min) && (max == -1 || amount <= max);
	}

	public static boolean isPerMissionGranted(Context context, String permission) {
		// Also true when a process calling into this app holds the permission.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** A copy of array without the element at index. */
	public static JSONArray remove(int index, JSONArray array) {
		JSONArray result = new JSONArray();
		// An index out of range removes nothing and gives an equal copy.
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/** AES (ECB, PKCS5 padding) of data's UTF-8 bytes, with key's UTF-8 bytes as the key. */
	public static byte[] encrypt(String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes must number 16, 24 or 32, or init throws; the key is used as
		// given, not hashed.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(data.getBytes("UTF-8"));
	}

	/**
	 * POSTs bytes as the file fileName in form field field of a multipart/form-data body, with
	 * params (may be null) as plain fields; answers the response body, or null on failure.
	 */
	public static String postFile(String url, String fileName, String field, byte[] bytes, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			// The time makes the boundary differ between calls, and it must not occur inside the
			// params or the file bytes.
			String boundary = "----zdt" + System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Each limit is 30 seconds: one to connect, one per read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> p : params.entrySet()) {
					// Each param becomes its own form part, and all of them come before the file
					// part.
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
							+ "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes);
			// The "--" after the final boundary ends the multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			// The body has to be complete and the stream closed before the response is read.
			out.close();
			return HttpClientRequest.readBody(conn);
		} catch (Exception e) {
			// Any failure, a bad URL or an I/O error, answers null and is not rethrown.
			return null;
		} finally {
			if (conn != null) {
				// Disconnects on success and failure alike.
				conn.disconnect();
			}
		}
	}

	public static String join(List<String> list, String separator) {
		// An empty list gives an empty string; a null element appears as "null".
		return TextUtils.join(separator, list);
	}

	/** True when the phone has a connected network. */
	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as offline.
		return info != null && info.isConnected();
	}

	public static void showAlertDialog(Activity activity, String message,
			PaymentAlertDialog.OnOkListener okListener) {
		// Uses the default OK label and no cancel listener.
		showAlertDialog(activity, message, "Đồng ý", okListener, null);
	}

	public static void showAlertDialog(Activity activity, String message, String okText,
			PaymentAlertDialog.OnOkListener okListener,
			PaymentAlertDialog.OnCancelListener cancelListener) {
		// show must run on the UI thread, as for any dialog.
		new PaymentAlertDialog(activity, message, okText,
				okListener, cancelListener).show();
	}
}
