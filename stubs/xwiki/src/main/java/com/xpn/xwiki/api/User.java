package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.user.api.XWikiUser;

/**
 * Stand-in for the XWiki platform's user as pages see it.
 */
public class User extends Api {

  private XWikiUser user;

  public User(XWikiUser user, XWikiContext context) {
    super(context);
    this.user = user;
  }

  public XWikiUser getUser() {
    return user;
  }

}
