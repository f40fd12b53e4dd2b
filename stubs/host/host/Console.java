/*
 * The console start: runs AppActivity under Robolectric (the Android host here), with the
 * stand-in server, then reads lines from standard input the way the native game calls Java:
 *   Class.method arg ...      a public static method of com.zaltatia.social.* or UtilityHelper
 *   press positive|negative|neutral   the newest dialog's button
 *   result <code> [key=value ...]     an activity result to AppActivity (code: ok, canceled or a number)
 *   web <url>                 the newest web login dialog's page navigates to that URL
 *   back                      the back key (the newest dialog showing, else the newest screen)
 *   start <activity class>    opens a screen of this app by intent (the SDK's LoginActivity)
 *   click <id|tag>            a view of the newest screen of this app, by its id name or tag
 *   type <id> <text>          types into a text field of the newest screen
 *   broadcast <action> [key=value ...]   a broadcast from the system (the install referrer)
 *   wait <seconds>            time passes (the console waits; alarms that come due go off)
 * After each line it waits until the game is quiet and prints what came back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Console {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		private Game game;
		private int toasts;
		private int dialogs;
		private int intents;
		private int notifications;
		private int requests;

		@Test
		public void run() throws Exception {
			game = Game.start();
			report();
			System.out.println("ready");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				List<String> words = split(line.trim());
				if (words.isEmpty()) continue;
				System.out.println("> " + line.trim());
				try {
					perform(words);
				} catch (Exception e) {
					System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
				}
				game.idle();
				report();
			}
		}

		private void perform(List<String> words) throws Exception {
			String first = words.get(0);
			List<String> rest = words.subList(1, words.size());
			if (first.equals("press")) {
				int which = rest.get(0).equals("positive") ? DialogInterface.BUTTON_POSITIVE
						: rest.get(0).equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
			} else if (first.equals("result")) {
				String code = rest.get(0);
				int resultCode = code.equals("ok") ? Activity.RESULT_OK : code.equals("canceled") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
				game.result(resultCode, extras(new Intent(), rest.subList(1, rest.size())));
			} else if (first.equals("web")) {
				Game.web(rest.get(0));
			} else if (first.equals("back")) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
				else game.current().onBackPressed();
			} else if (first.equals("start")) {
				game.activity.startActivity(new Intent(game.activity, Class.forName(rest.get(0))));
			} else if (first.equals("click")) {
				View view = view(rest.get(0));
				(view != null ? view : game.current().getWindow().getDecorView().findViewWithTag(rest.get(0))).performClick();
			} else if (first.equals("type")) {
				((TextView) view(rest.get(0))).setText(rest.get(1));
			} else if (first.equals("broadcast")) {
				game.activity.sendBroadcast(extras(new Intent(rest.get(0)), rest.subList(1, rest.size())));
			} else if (first.equals("wait")) {
				Duration time = Duration.ofSeconds(Long.parseLong(rest.get(0)));
				Thread.sleep(time.toMillis());
				shadowOf(Looper.getMainLooper()).idleFor(time);
			} else {
				call(first, rest);
			}
		}

		private View view(String idName) {
			Activity screen = game.current();
			return screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
		}

		private static Intent extras(Intent intent, List<String> pairs) {
			for (String pair : pairs) {
				int eq = pair.indexOf('=');
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
			return intent;
		}

		private void call(String name, List<String> args) throws Exception {
			int dot = name.lastIndexOf('.');
			String simple = name.substring(0, dot);
			Class<?> type;
			try {
				type = Class.forName("com.zaltatia.social." + simple);
			} catch (ClassNotFoundException e) {
				type = Class.forName("com.zaltatia.farmnew." + simple);
			}
			for (Method method : type.getMethods()) {
				if (method.getName().equals(name.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
						&& method.getParameterCount() == args.size()) {
					Class<?>[] types = method.getParameterTypes();
					Object[] values = new Object[args.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = convert(types[i], args.get(i));
					}
					Object answer = method.invoke(null, values);
					if (method.getReturnType() != void.class) System.out.println("=> " + answer);
					return;
				}
			}
			throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
		}

		private Object convert(Class<?> type, String value) {
			if (type == int.class) return Integer.parseInt(value);
			if (type == long.class) return Long.parseLong(value);
			if (type == boolean.class) return Boolean.parseBoolean(value);
			if (type == int[].class) {
				return value.isEmpty() ? new int[0] : java.util.Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
			}
			if (Activity.class.isAssignableFrom(type)) return game.activity;
			return value;
		}

		/**
		 * Prints what the game showed since the last line: toasts, dialogs, notifications, started
		 * activities, and the requests the stand-in server served.
		 */
		private void report() {
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast " + ShadowToast.getTextOfLatestToast());
			}
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (; dialogs < shown.size(); dialogs++) {
				Dialog dialog = shown.get(dialogs);
				if (dialog instanceof AlertDialog) {
					System.out.println("dialog " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
				} else {
					System.out.println("dialog " + dialog.getClass().getSimpleName());
				}
			}
			List<Notification> posted = shadowOf(game.activity.getSystemService(NotificationManager.class)).getAllNotifications();
			for (; notifications < posted.size(); notifications++) {
				System.out.println("notification " + posted.get(notifications).extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			for (; intents < game.started.size(); intents++) {
				System.out.println("intent " + describe(game.started.get(intents)));
			}
			synchronized (StandInServer.served) {
				for (; requests < StandInServer.served.size(); requests++) {
					System.out.println("server " + StandInServer.served.get(requests));
				}
			}
		}

		private static String describe(Intent intent) {
			StringBuilder text = new StringBuilder();
			if (intent.getAction() != null) text.append(intent.getAction());
			if (intent.getComponent() != null) text.append(' ').append(intent.getComponent().getClassName());
			if (intent.getData() != null) text.append(' ').append(intent.getData());
			if (intent.getType() != null) text.append(" type=").append(intent.getType());
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					text.append(' ').append(key).append('=').append(value instanceof String[] ? String.join(",", (String[]) value)
							: value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
				}
			}
			return text.toString().trim();
		}

		/** Splits on spaces; "double quotes" keep spaces in one argument. */
		private static List<String> split(String line) {
			List<String> words = new ArrayList<>();
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
			while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
			return words;
		}
	}
}
