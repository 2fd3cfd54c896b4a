/*
 * Unchecked exception; AdLoadingTest looks for it in the cause chain when inflation lacks
 * INTERNET.
 */
package com.velrolia.android.sdk;

/**
 * Thrown when the hosting app lacks a permission or the AditionActivity declaration
 */
public class MissingRequirementException extends RuntimeException {

	public MissingRequirementException(String message) {
		super(message);
	}
}
