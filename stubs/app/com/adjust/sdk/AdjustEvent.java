/* Stand-in for the Adjust SDK's event (ad attribution, outside code). */
package com.adjust.sdk;

public class AdjustEvent {
	final String eventToken;

	/**
	 * Any token is accepted here; the real SDK checks its form.
	 */
	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}
}
