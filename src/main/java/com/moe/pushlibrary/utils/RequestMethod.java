/*
 * Lists the two verbs RestClient sends; name() becomes the HTTP request method.
 */
package com.moe.pushlibrary.utils;

/**
 * HTTP methods RestClient can execute.
 */
public enum RequestMethod {
	GET, POST
}
