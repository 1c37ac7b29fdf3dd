/*
 * A checked exception that RestClient's versioned constructor throws while no app id is saved.
 */
package com.moe.pushlibrary.exceptions;

/**
 * Thrown when a server call is made before the app id has been saved by MoEHelper.initialize.
 */
public class SDKNotInitializedException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKNotInitializedException(String message) {
		super(message);
	}
}
