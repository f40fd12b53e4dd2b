/*
 * The phone's side of the stand-in host: starts the stand-in server and AppActivity under
 * Robolectric, runs the main looper until the game is quiet, and reads what the game showed.
 * The tests and the console both use it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.quadeno.farmeryz.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Game {
	public final ActivityController<AppActivity> controller;
	public final AppActivity activity;
	/** Every activity started so far, in order (intents started for result included). */
	public final List<Intent> started = new ArrayList<>();
	/** The activities of this app that the game started, opened as the system would. */
	public final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	private Game() {
		// a phone has telephony (the SMS payment channel needs it); Robolectric's device has none
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	/** Starts the stand-in server and the game, and waits until the start has settled. */
	public static Game start() throws Exception {
		StandInServer.start();
		NativeGame.calls.clear();
		Game game = new Game();
		game.idle();
		return game;
	}

	/**
	 * Runs the main looper until nothing more happens for a while: no queued message, no new
	 * request to the server and no new native call, so background work has come back too.
	 */
	public void idle() {
		long end = System.currentTimeMillis() + 15000;
		long quietSince = System.currentTimeMillis();
		int seen = -1;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			collectStarted();
			int now = StandInServer.served.size() + NativeGame.calls.size() + started.size();
			if (now != seen || !shadowOf(Looper.getMainLooper()).isIdle()) {
				seen = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Fires each alarm that is due; records each activity started; an activity of this app is also
	 * opened, as the system would, and each service of this app started is run.
	 */
	private void collectStarted() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ScheduledAlarm alarm;
		while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
			alarms.fireAlarm(alarm);
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(intent);
			Class<?> type = ownClass(intent);
			if (type != null && Activity.class.isAssignableFrom(type) && type != AppActivity.class) {
				opened.add(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = ownClass(intent);
			if (type != null && Service.class.isAssignableFrom(type)) {
				ServiceController<? extends Service> service = services.get(type);
				if (service == null) {
					service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
					services.put(type, service);
				}
				service.withIntent(intent).startCommand(0, services.size());
			}
		}
	}

	private static Class<?> ownClass(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			return null;
		}
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The newest activity of this app that the game opened and that is still running, or null. */
	public Activity current() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			Activity activity = opened.get(i).get();
			if (!activity.isFinishing()) return activity;
		}
		return null;
	}

	/** The newest intent started, or null. */
	public Intent lastStarted() {
		collectStarted();
		return started.isEmpty() ? null : started.get(started.size() - 1);
	}

	/** The newest toast's text, or null. */
	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The newest dialog shown, or null. */
	public static Dialog lastDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens a screen that nothing in the game starts (the SDK's LoginActivity); what the game
	 * starts itself is opened by idle().
	 */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * The newest web login dialog's page navigates to a URL: its WebViewClient sees it first; a
	 * stand-in page's redirect is followed the same way.
	 */
	public static void web(String url) throws Exception {
		WebView view = (WebView) ((ViewGroup) lastDialog().findViewById(android.R.id.content)).getChildAt(0);
		if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) return;
		view.loadUrl(url);
		if (!url.startsWith("https://")) return;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (c.getResponseCode() / 100 == 3) web(c.getHeaderField("Location"));
	}

	/** Delivers an activity result to AppActivity for the newest intent started for result. */
	public void result(int resultCode, Intent data) {
		shadowOf(activity).receiveResult(lastStarted(), resultCode, data);
		idle();
	}
}
