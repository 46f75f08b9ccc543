/*
 * Declares an empty class with no fields or methods.
 */
package com.cyvaren.android.mainviews;

public class MessagesView {
}
