package com.xpn.xwiki.api;

/**
 * Stand-in for the XWiki platform's object property as pages see it: its stored value.
 */
public class Property {

  private java.lang.Object value;

  public Property(java.lang.Object value) {
    this.value = value;
  }

  public java.lang.Object getValue() {
    return value;
  }

}
