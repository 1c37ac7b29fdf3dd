/*
 * Stand-in for the Google Play services app and its client library, which these machines lack:
 * only the members the library calls, doing the device's part plainly. Not shipped in the jar.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static volatile boolean serviceAvailable = true;

	/** Lets a test make the registration service unavailable, as a device without network. */
	public static void setServiceAvailable(boolean available) {
		serviceAvailable = available;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// Gives a new instance on every call, where the library hands back a shared one.
		return new GoogleCloudMessaging();
	}

	/** @return a new registration token for the sender ids */
	public String register(String... senderIds) throws IOException {
		if (!serviceAvailable) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		// The sender ids are ignored and every call returns a new random token.
		return UUID.randomUUID().toString();
	}

	/** @return the intent's message_type extra, "gcm" (a message) when absent */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
