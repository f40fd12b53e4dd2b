/* Stand-in for the Facebook SDK v3 Graph user. */
package com.facebook.model;

/**
 * Only the id here, while the SDK's GraphUser also gives the user's names.
 */
public interface GraphUser {
	String getId();
}
