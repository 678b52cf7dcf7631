package com.xpn.xwiki;

import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.user.api.XWikiUser;
import com.xpn.xwiki.web.XWikiRequest;
import com.xpn.xwiki.web.XWikiResponse;

import java.net.URL;
import java.util.Hashtable;

/**
 * Stand-in for the XWiki platform's request context: the wiki, the HTTP request and response, the
 * URL, the user, the current document, the database and the language. Other values, such as the
 * page's "vcontext", are kept in the table itself.
 */
public class XWikiContext extends Hashtable<Object, Object> {

  private static final long serialVersionUID = 1L;

  private XWiki wiki;
  private XWikiRequest request;
  private XWikiResponse response;
  private URL url;
  private String user = "XWiki.XWikiGuest";
  private XWikiDocument doc;
  private String database = "xwiki";
  private String language = "";

  public XWiki getWiki() {
    return wiki;
  }

  public void setWiki(XWiki wiki) {
    this.wiki = wiki;
  }

  public XWikiRequest getRequest() {
    return request;
  }

  public void setRequest(XWikiRequest request) {
    this.request = request;
  }

  public XWikiResponse getResponse() {
    return response;
  }

  public void setResponse(XWikiResponse response) {
    this.response = response;
  }

  public URL getURL() {
    return url;
  }

  public void setURL(URL url) {
    this.url = url;
  }

  /**
   * @return the full name of the user, e.g. XWiki.jdoe
   */
  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public XWikiUser getXWikiUser() {
    return new XWikiUser(user);
  }

  public XWikiDocument getDoc() {
    return doc;
  }

  public void setDoc(XWikiDocument doc) {
    this.doc = doc;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

}
