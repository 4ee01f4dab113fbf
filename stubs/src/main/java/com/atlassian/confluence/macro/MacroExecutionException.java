/*
 * Only a message constructor here, while Confluence's class also takes a cause.
 */
package com.atlassian.confluence.macro;

/** Stand-in for Confluence's MacroExecutionException. */
public class MacroExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MacroExecutionException(String message) {
		super(message);
	}
}
