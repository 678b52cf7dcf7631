/*
 * Checks a request header's credentials against the wiki, then resolves the matching wiki user and
 * that user's password.
 */
package com.evvavo.cxml;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.user.api.XWikiUser;

public interface IHeaderData {

  public boolean isAuthorized(XWikiContext context);

  public XWikiUser getUser(XWikiContext context);

  public String getPassword(XWikiContext context);

}
