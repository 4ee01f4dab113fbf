package com.melvoto.j.in.c.macro.create.service;

/**
 * Implements Exception to be used while calling jira.
 * 
 */
public class JiraCallException extends Exception {

  /** serialVersionUID. */
  private static final long serialVersionUID = -3047224155964177535L;

  /**
   * Creates the exception with the given message.
   * @param message - Jira-Output containing usermessage
   */
  public JiraCallException(String message) {
    // The message is meant for the user: either a plain text or a JSON object with an "error"
    // property.
    super(message);
  }

}
