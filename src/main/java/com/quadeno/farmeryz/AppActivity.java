package com.quadeno.farmeryz;

import android.content.Intent;
import android.os.Bundle;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracking;
import com.zaltatia.farmnew.UtilityHelper;
import com.zaltatia.social.FacebookMgr;
import com.zaltatia.social.SmsMgr;
import com.zaltatia.social.SocialManager;
import com.zaltatia.social.ZaloMgr;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start: the engine's activity, which joins the Java bridges that the native game
 * calls.
 */
public class AppActivity extends Cocos2dxActivity {
	private ZaloMgr zaloMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bridges are wired after super.onCreate, which creates mGLSurfaceView; the helpers
		// and managers below all take that view.
		UtilityHelper.setActivity(this);
		UtilityHelper.setGLSurfaceView(mGLSurfaceView);
		new SmsMgr(this);
		SocialManager.setActivity(this);
		SocialManager.setGLSurfaceView(mGLSurfaceView);
		new FacebookMgr(this, savedInstanceState);
		FacebookMgr.setGLSurfaceView(mGLSurfaceView);
		zaloMgr = new ZaloMgr();
		zaloMgr.init(this, mGLSurfaceView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both Facebook and Zalo, whatever its request code.
		FacebookMgr.facebookConnector.onActivityResult(requestCode, resultCode, data);
		zaloMgr.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracking does nothing until DeviceTracking.initialize has run, and this activity never
		// calls it.
		DeviceTracking.Instance.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DeviceTracking.Instance.onStop(this);
	}

	@Override
	protected void onDestroy() {
		// UtilityHelper is closed before the engine's own teardown.
		UtilityHelper.onClose();
		super.onDestroy();
	}
}
