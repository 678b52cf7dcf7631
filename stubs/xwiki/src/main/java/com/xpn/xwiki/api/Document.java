package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

/**
 * Stand-in for the XWiki platform's document as pages see it.
 */
public class Document extends Api {

  private XWikiDocument doc;

  public Document(XWikiDocument doc, XWikiContext context) {
    super(context);
    this.doc = doc;
  }

  /**
   * Unlike XWiki, this stub makes no programming-rights check; XWiki gives null without them.
   */
  public XWikiDocument getDocument() {
    return doc;
  }

  public Object getObject(String className) {
    BaseObject obj = doc.getObject(className);
    return (obj == null) ? null : obj.newObjectApi(obj, context);
  }

}
