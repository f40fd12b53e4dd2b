package com.zaltatia.farm.notification;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** One pending notification: its row's values by column (_id, _content, _time in ms). */
public class NotifyItem {
	/**
	 * Values are kept as given: ints, longs and strings as read from the cursor.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public int getInt(String key) {
		// Any Number works, Integer or Long; an absent key throws NullPointerException.
		return ((Number) values.get(key)).intValue();
	}

	public long getTime() {
		return ((Number) values.get("_time")).longValue();
	}

	public String getTimeString() {
		// Formatted in the device's default locale and time zone.
		return DateFormat.getDateTimeInstance().format(new Date(getTime()));
	}

	public String getContentText() {
		return (String) values.get("_content");
	}
}
