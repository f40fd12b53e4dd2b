package com.ralravel.zalo.zalosdk.resource;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the configuration GetResourceTask unpacked: zacPref "unzipFolder" + /ConfigUnzip/config.xml,
 * holding anywhere in it &lt;string name="key"&gt;text&lt;/string&gt;, &lt;bank .../&gt; (its attributes
 * are kept) and &lt;view layout="screen" id="resource id name" text="..." visible="true|false"/&gt;.
 * A file read replaces the strings and banks loaded before; without a file nothing is loaded.
 */
public class CommonXMLParser {
	public interface Listener {
		void onErrorLoading();
	}

	private static CommonXMLParser instance;
	// The elements of the file read last (null: no file), and that file's path.
	private static String cachedPath;
	/**
	 * Static and shared by every instance, so one read serves all screens until the path changes
	 * or a forced read happens.
	 */
	private static List<Map<String, String>> cache;

	private final Activity activity;
	private final String name;
	private Listener listener;
	private boolean failed;

	private CommonXMLParser(Activity activity, String name) {
		this.activity = activity;
		this.name = name;
	}

	/** The same parser while the same activity asks for the same screen name. */
	public static CommonXMLParser getInstance(Activity activity, String name) {
		// Activities are compared by identity. A new instance starts with no listener and with
		// failed unset.
		if (instance == null || instance.activity != activity
				|| !instance.name.equals(name)) {
			instance = new CommonXMLParser(activity, name);
		}
		return instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void loadStringFromXml() {
		loadStrings(elements());
	}

	public void loadBankInfoFromXml() {
		loadBanks(elements());
	}

	/** Applies the view entries named for this screen. (Read errors go to the listener instead.) */
	public void loadViewFromXml() throws XmlPullParserException, IOException {
		List<Map<String, String>> elements = elements();
		if (elements == null) {
			return;
		}
		for (Map<String, String> element : elements) {
			// Every element has "tag"; a missing "layout" never equals name, so such views are
			// skipped.
			if (!element.get("tag").equals("view") || !name.equals(element.get("layout"))) {
				continue;
			}
			// 0 means the layout has no id of that name; the entry is then ignored.
			int id = activity.getResources().getIdentifier(element.get("id"), "id",
					activity.getPackageName());
			View view = id == 0 ? null : activity.findViewById(id);
			if (view == null) {
				continue;
			}
			// Only TextViews and their subclasses take text; for other views only visibility
			// applies.
			if (element.containsKey("text") && view instanceof TextView) {
				((TextView) view).setText(element.get("text"));
			}
			if (element.containsKey("visible")) {
				// Anything but "true" in any case, including "1" or "yes", hides the view with
				// GONE, which also frees its layout space.
				view.setVisibility(Boolean.parseBoolean(element.get("visible")) ? View.VISIBLE
						: View.GONE);
			}
		}
	}

	/** Re-reads the file; when there is one, loads its strings and banks and tells the attached screens. */
	public static void loadXmlViewsToCache(Activity activity) {
		try {
			// force skips the cache check, so a file replaced at the same path is read again.
			List<Map<String, String>> elements = read(activity, true);
			// No file keeps the strings and banks loaded before; they are replaced only when a
			// file is read.
			if (elements != null) {
				loadStrings(elements);
				loadBanks(elements);
				ZaloSDKApplication.notifyObservers();
			}
		} catch (Exception e) {
			// A broken file is only printed here; no listener hears of it.
			e.printStackTrace();
		}
	}

	/** The file's elements, or null; a broken file is reported to the listener once. */
	private List<Map<String, String>> elements() {
		try {
			return read(activity, false);
		} catch (Exception e) {
			// Per instance: a new instance, created for another activity or screen, reports again.
			if (!failed) {
				failed = true;
				if (listener != null) {
					listener.onErrorLoading();
				}
			}
			return null;
		}
	}

	private static void loadStrings(List<Map<String, String>> elements) {
		if (elements == null) {
			return;
		}
		// Cleared first, so a string missing from the new file disappears; a name given twice
		// takes the later text.
		StringResource.mapStringResource.clear();
		for (Map<String, String> element : elements) {
			if (element.get("tag").equals("string")) {
				StringResource.mapStringResource.put(element.get("name"), element.get("text"));
			}
		}
	}

	private static void loadBanks(List<Map<String, String>> elements) {
		if (elements == null) {
			return;
		}
		GlobalData.banks.clear();
		for (Map<String, String> element : elements) {
			if (element.get("tag").equals("bank")) {
				// Each map also carries "tag" = "bank" beside the bank's own attributes.
				GlobalData.banks.add(element);
			}
		}
	}

	/**
	 * Synchronized because cachedPath and cache are static and shared with loadXmlViewsToCache.
	 */
	private static synchronized List<Map<String, String>> read(Context context, boolean force)
			throws XmlPullParserException, IOException {
		String folder = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE)
				.getString("unzipFolder", null);
		// The path comes from the current preference, so a new unzip folder gives a new path and
		// skips the cache.
		File file = new File(folder + "/ConfigUnzip/config.xml");
		if (!force && file.getPath().equals(cachedPath)) {
			return cache;
		}
		// Cleared before parsing, so a parse that throws leaves nothing cached and the next call
		// reads again.
		cachedPath = null;
		cache = null;
		if (!file.exists()) {
			// A missing file is remembered too: later unforced reads return null without checking
			// the disk again.
			cachedPath = file.getPath();
			return null;
		}
		List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
		FileInputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				Map<String, String> element = new HashMap<String, String>();
				element.put("tag", parser.getName());
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if (parser.getName().equals("string")) {
					// nextText reads the text and moves to the end tag; a child element inside
					// <string> makes it throw.
					element.put("text", parser.nextText());
				}
				elements.add(element);
			}
		} finally {
			in.close();
		}
		cachedPath = file.getPath();
		cache = elements;
		return elements;
	}
}
