package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Stand-in for the XWiki platform's base of the objects handed to pages: the context and the
 * rights of its user.
 */
public class Api {

  protected XWikiContext context;

  public Api(XWikiContext context) {
    this.context = context;
  }

  public XWikiContext getXWikiContext() {
    return context;
  }

  public boolean hasAccessLevel(String level, String docname) throws XWikiException {
    return context.getWiki().hasAccessLevel(level, context.getUser(), docname, context);
  }

  public boolean hasProgrammingRights() {
    return context.getWiki().hasAccessLevel("programming", context.getUser(),
        "XWiki.XWikiPreferences", context);
  }

}
