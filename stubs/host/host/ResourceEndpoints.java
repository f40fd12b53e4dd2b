package host;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in configuration server (gw.credits.zaloapp.com/configuration): getUpdate answers a
 * client whose version differs from VERSION with the configuration as a Base64 zip holding
 * ConfigUnzip/config.xml, its MD5 (cfgCheckSum), the app's name and its logo's URL; a client on
 * VERSION gets isUpdated=true ("no update"). An unknown appID is refused (resultCode -1). The logo
 * is a small BMP whose bytes are all ASCII, so it survives the server's text answers.
 */
public final class ResourceEndpoints {
	public static final String VERSION = "2.1.0";
	/** The config.xml served; tests may replace it (e.g. with a broken file). */
	public static String configXml;
	/** Set by a test: the payload is damaged on the way (its checksum no longer matches). */
	public static boolean damaged;
	/** The version the newest getUpdate request asked with. */
	public static volatile String asked;

	static final Map<String, String> APPS = Map.of("1234567890123456789", "Nông trại Farmery");

	static {
		reset();
	}

	public static void reset() {
		damaged = false;
		configXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config version=\"" + VERSION + "\">\n"
				+ "\t<string name=\"durationTimeForAsync\">600000</string>\n"
				+ "\t<string name=\"zalosdk_maintance\">Cổng thanh toán đang bảo trì đến 10:00</string>\n"
				+ "\t<string name=\"zalosdk_amount_not_support\">Số tiền này chưa được hỗ trợ</string>\n"
				+ "\t<bank code=\"VCB\" name=\"Vietcombank\"/>\n"
				+ "\t<bank code=\"ACB\" name=\"ACB\"/>\n"
				+ "\t<view layout=\"zalosdk_payment_gateway\" id=\"payment_method_name\" text=\"Chọn cách thanh toán\"/>\n"
				+ "</config>\n";
	}

	static void register() {
		StandInServer.add("gw.credits.zaloapp.com", "/configuration/getUpdate", call -> {
			asked = call.param("version");
			String appName = APPS.get(call.param("appID"));
			if (appName == null) {
				return "{\"resultCode\":-1,\"errorMsg\":\"unknown app\"}";
			}
			StringBuilder json = new StringBuilder("{\"resultCode\":0,\"appName\":\"" + appName
					+ "\",\"appLogoUrl\":\"https://gw.credits.zaloapp.com/configuration/logo?appID="
					+ call.param("appID") + "\"");
			if (VERSION.equals(call.param("version"))) {
				json.append(",\"isUpdated\":true");
			} else {
				String data = zip(configXml);
				String sum = md5(damaged ? data + "x" : data);
				json.append(",\"isUpdated\":false,\"version\":\"" + VERSION + "\",\"configurations\":\""
						+ data + "\",\"cfgCheckSum\":\"" + sum + "\"");
			}
			return json.append("}").toString();
		});
		StandInServer.add("gw.credits.zaloapp.com", "/configuration/logo", call -> logo());
	}

	private static String zip(String xml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("ConfigUnzip/"));
			zip.putNextEntry(new ZipEntry("ConfigUnzip/config.xml"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static String md5(String s) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, hash));
	}

	/** A 2x2 24-bit BMP (blue-green pixels). */
	private static String logo() {
		int[] header = {'B', 'M', 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0,
				40, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 16, 0, 0, 0,
				0x13, 0x0b, 0, 0, 0x13, 0x0b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		StringBuilder bmp = new StringBuilder();
		for (int b : header) bmp.append((char) b);
		for (int row = 0; row < 2; row++) {
			bmp.append("\u0070\u0060\u0010\u0070\u0060\u0010\0\0");
		}
		return bmp.toString();
	}
}
