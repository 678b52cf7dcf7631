/*
 * A wrapper class here, whereas XWiki's XWikiRequest is an interface extending HttpServletRequest.
 */
package com.xpn.xwiki.web;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the XWiki platform's request: wraps the servlet request.
 */
public class XWikiRequest {

  private HttpServletRequest request;

  public XWikiRequest(HttpServletRequest request) {
    this.request = request;
  }

  public String get(String name) {
    return request.getParameter(name);
  }

  public Map<String, String[]> getParameterMap() {
    return request.getParameterMap();
  }

  public Cookie[] getCookies() {
    return request.getCookies();
  }

  public HttpServletRequest getHttpServletRequest() {
    return request;
  }

}
