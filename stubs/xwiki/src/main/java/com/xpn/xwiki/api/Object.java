package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.objects.BaseObject;

/**
 * Stand-in for the XWiki platform's object as pages see it.
 */
public class Object extends Api {

  private BaseObject obj;

  public Object(BaseObject obj, XWikiContext context) {
    super(context);
    this.obj = obj;
  }

  public Property getProperty(String name) {
    return new Property(obj.get(name));
  }

}
