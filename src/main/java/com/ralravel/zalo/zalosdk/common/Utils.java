package com.ralravel.zalo.zalosdk.common;

/**
 * The SDK's shared helpers.
 */
public class Utils {
	public static boolean isExternalStorageAvailable() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState());
	}

	/** Unpacks a Base64-encoded zip into folder, creating the folders its entries name. */
	public static void decompress(String base64Zip, String folder) throws java.io.IOException {
		byte[] zip = android.util.Base64.decode(base64Zip, android.util.Base64.DEFAULT);
		java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(
				new java.io.ByteArrayInputStream(zip));
		try {
			java.util.zip.ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				java.io.File file = new java.io.File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				java.io.FileOutputStream out = new java.io.FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	/** The fixed orientation matching the screen's current shape. */
	public static int getScreenOrientation(android.view.WindowManager windowManager) {
		android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels > dm.heightPixels
				? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** A copy of the bitmap with corners rounded by an eighth of its width. */
	public static android.graphics.Bitmap getRoundedCornerBitmap(android.graphics.Bitmap bitmap) {
		android.graphics.Bitmap output = android.graphics.Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(output);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setAntiAlias(true);
		android.graphics.RectF rect = new android.graphics.RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float radius = bitmap.getWidth() / 8f;
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static android.graphics.Bitmap drawableToBitmap(android.graphics.drawable.Drawable drawable) {
		if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
			return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
		}
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
				Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
				android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static void setTextViewContent(android.app.Activity activity, int id, String text) {
		((android.widget.TextView) activity.findViewById(id)).setText(text);
	}

	/** Whole number with "." between thousands: 20000 gives "20.000". */
	public static String longToStringNoDecimal(long value) {
		java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		return new java.text.DecimalFormat("#,##0", symbols).format(value);
	}

	public static int getScreenWidth(android.app.Activity activity) {
		android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** Whether amount lies within min and max; -1 leaves that side unbounded. */
	public static boolean filterAmount(int min, int max, long amount) {
		return (min == -1 || amount >= min) && (max == -1 || amount <= max);
	}
	public static boolean isPerMissionGranted(android.content.Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/** A copy of array without the element at index. */
	public static org.json.JSONArray remove(int index, org.json.JSONArray array) {
		org.json.JSONArray result = new org.json.JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/** AES (ECB, PKCS5 padding) of data's UTF-8 bytes, with key's UTF-8 bytes as the key. */
	public static byte[] encrypt(String key, String data) throws Exception {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(data.getBytes("UTF-8"));
	}

	/**
	 * POSTs bytes as the file fileName in form field field of a multipart/form-data body, with
	 * params (may be null) as plain fields; answers the response body, or null on failure.
	 */
	public static String postFile(String url, String fileName, String field, byte[] bytes, java.util.Map<String, String> params) {
		java.net.HttpURLConnection conn = null;
		try {
			String boundary = "----zdt" + System.currentTimeMillis();
			conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			java.io.OutputStream out = conn.getOutputStream();
			if (params != null) {
				for (java.util.Map.Entry<String, String> p : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
							+ "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			java.io.InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String join(java.util.List<String> list, String separator) {
		return android.text.TextUtils.join(separator, list);
	}

	/** True when the phone has a connected network. */
	@SuppressWarnings("deprecation")
	public static boolean isOnline(android.content.Context context) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showAlertDialog(android.app.Activity activity, String message,
			com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog.OnOkListener okListener) {
		showAlertDialog(activity, message, "Đồng ý", okListener, null);
	}

	public static void showAlertDialog(android.app.Activity activity, String message, String okText,
			com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog.OnOkListener okListener,
			com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog.OnCancelListener cancelListener) {
		new com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog(activity, message, okText,
				okListener, cancelListener).show();
	}

}
