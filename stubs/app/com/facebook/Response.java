/* Stand-in for the Facebook SDK v3 Graph response. */
package com.facebook;

/**
 * Empty here, while the SDK's Response carries the graph object and any error.
 */
public class Response {
}
