/*
 * Declares only save, exists and search, unlike XWiki's much fuller store interface.
 */
package com.xpn.xwiki.store;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.List;

/**
 * Stand-in for the XWiki platform's store interface.
 */
public interface XWikiStoreInterface {

  public void saveXWikiDoc(XWikiDocument doc, XWikiContext context) throws XWikiException;

  public boolean exists(XWikiDocument doc, XWikiContext context) throws XWikiException;

  public <T> List<T> search(String hql, int nb, int start, XWikiContext context)
      throws XWikiException;

}
