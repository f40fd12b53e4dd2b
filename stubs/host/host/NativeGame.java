/*
 * Stand-in for the native (C++) game, which cannot be had: Robolectric shadows of the Java
 * classes' native methods. Each call is recorded and printed as "native name(args)".
 * robolectric.properties names the shadows.
 */
package host;

import com.zaltatia.farmnew.UtilityHelper;
import com.zaltatia.social.FacebookConnector;
import com.zaltatia.social.SocialManager;
import com.zaltatia.social.ZaloAuthen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadow only records and prints its call, where the real native methods run the game's C++
 * code; nothing that code would do in answer happens.
 */
public final class NativeGame {
	/** Every native call, in order, as "name(arg, arg)". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i == 0 ? "" : ", ").append(args[i]);
		}
		calls.add(call.append(')').toString());
		System.out.println("native " + call);
	}

	@Implements(UtilityHelper.class)
	public static class Utility {
		@Implementation
		protected static void nativeOnFinishDialog(long callbackId, int modelId, int selectedIndex) {
			record("nativeOnFinishDialog", callbackId, modelId, selectedIndex);
		}

		@Implementation
		protected static void nativeSetDeviceInfo(String phoneNumber, String mail, String imei) {
			record("nativeSetDeviceInfo", phoneNumber, mail, imei);
		}

		@Implementation
		protected static void nativeSendSourceDownload(String referrer) {
			record("nativeSendSourceDownload", referrer);
		}

		@Implementation
		protected static void nativeSendReferrer(String text) {
			record("nativeSendReferrer", text);
		}
	}

	@Implements(FacebookConnector.class)
	public static class Facebook {
		@Implementation
		protected static void nativeSetTokenFacebook(String token) {
			record("nativeSetTokenFacebook", token);
		}

		@Implementation
		protected static void nativeValidInitFace(int valid, String token) {
			record("nativeValidInitFace", valid, token);
		}
	}

	@Implements(SocialManager.class)
	public static class Social {
		@Implementation
		protected static void nativeZingSessionRequestComplete(long address, String sessionkey, int result) {
			record("nativeZingSessionRequestComplete", address, sessionkey, result);
		}
	}

	@Implements(ZaloAuthen.class)
	public static class Zalo {
		@Implementation
		protected static void nativeZaloAuthenComplete(String oauthCode, int error) {
			record("nativeZaloAuthenComplete", oauthCode, error);
		}

		@Implementation
		protected static void nativeValidConnectedInit(int valid, String oauthCode) {
			record("nativeValidConnectedInit", valid, oauthCode);
		}

		@Implementation
		protected static void nativeZaloCancelAuthen() {
			record("nativeZaloCancelAuthen");
		}
	}
}
