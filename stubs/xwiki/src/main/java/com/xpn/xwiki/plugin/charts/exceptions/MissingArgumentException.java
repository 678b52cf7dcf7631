package com.xpn.xwiki.plugin.charts.exceptions;

/**
 * Stand-in for the XWiki platform's exception for a missing argument.
 */
public class MissingArgumentException extends Exception {

  private static final long serialVersionUID = 1L;

  public MissingArgumentException(String message) {
    super(message);
  }

}
