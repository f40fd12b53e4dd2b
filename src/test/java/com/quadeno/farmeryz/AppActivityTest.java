package com.quadeno.farmeryz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltatia.farmnew.UtilityHelper;
import com.zaltatia.social.FacebookMgr;
import com.zaltatia.social.ZaloMgr;

import host.Game;
import host.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Test
	public void startJoinsTheBridgesThatNativeCodeCalls() throws Exception {
		Game game = Game.start();

		UtilityHelper.showShortToast("hello");
		assertEquals("invalid", FacebookMgr.getTokenFacebook());
		ZaloMgr.validConnectedInit();
		game.idle();

		assertEquals("hello", Game.lastToast());
		// Without a Zalo session the native side hears code 0 and the Facebook token "invalid".
		assertTrue(NativeGame.calls.toString(), NativeGame.calls.contains("nativeValidConnectedInit(0, invalid)"));
	}
}
