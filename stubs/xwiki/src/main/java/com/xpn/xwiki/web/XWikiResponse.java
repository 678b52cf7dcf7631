package com.xpn.xwiki.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the XWiki platform's response: wraps the servlet response.
 */
public class XWikiResponse {

  private HttpServletResponse response;

  public XWikiResponse(HttpServletResponse response) {
    this.response = response;
  }

  public void setContentType(String type) {
    response.setContentType(type);
  }

  public void addCookie(Cookie cookie) {
    response.addCookie(cookie);
  }

}
