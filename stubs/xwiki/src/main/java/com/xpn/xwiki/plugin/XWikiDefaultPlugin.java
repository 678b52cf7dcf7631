package com.xpn.xwiki.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * Stand-in for the XWiki platform's plug-in base class. A plug-in without an Api gives null.
 */
public abstract class XWikiDefaultPlugin implements XWikiPluginInterface {

  public XWikiDefaultPlugin(String name, String className, XWikiContext context) {
  }

  public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context) {
    return null;
  }

  public void init(XWikiContext context) {
  }

  public void virtualInit(XWikiContext context) {
  }

  public void flushCache(XWikiContext context) {
  }

}
