/*
 * Unchecked exception; AdLoadingTest expects it from execute when INTERNET is denied.
 */
package com.velrolia.android.sdk;

/**
 * Thrown when a method is called on an AditionView that is not functional or not in the state
 * the method needs
 */
public class InternalStateException extends RuntimeException {

	public InternalStateException(String message) {
		super(message);
	}
}
