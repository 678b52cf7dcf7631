package com.xpn.xwiki.user.api;

/**
 * Stand-in for the XWiki platform's user: the full name of a user document, e.g. XWiki.jdoe.
 */
public class XWikiUser {

  private String user;

  public XWikiUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

}
