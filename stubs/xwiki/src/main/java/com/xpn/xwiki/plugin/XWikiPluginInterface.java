package com.xpn.xwiki.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * Stand-in for the XWiki platform's plug-in interface: what the wiki calls on a plug-in it loads.
 */
public interface XWikiPluginInterface {

  public String getName();

  public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context);

  public void virtualInit(XWikiContext context);

}
