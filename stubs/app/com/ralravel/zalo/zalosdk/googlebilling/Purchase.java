/* Stand-in for the app store's record of one purchase. */
package com.ralravel.zalo.zalosdk.googlebilling;

/**
 * Holds no fields, while Google's Purchase carries the SKU, order id and token.
 */
public class Purchase {
}
