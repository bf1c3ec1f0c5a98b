/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.weldazo.android.mmdslib.graph;

public class GraphException extends RuntimeException {
	public GraphException(String message) {
		super(message);
	}
}
