/* Stand-in for the Adjust SDK (ad attribution, outside code): trackEvent records and prints the event token. */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
	/** Tokens of every event tracked, in order. */
	public static final List<String> tracked = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Nothing is sent to Adjust here, unlike the real SDK, which queues the event for delivery.
	 */
	public static void trackEvent(AdjustEvent event) {
		tracked.add(event.eventToken);
		System.out.println("adjust event " + event.eventToken);
	}
}
