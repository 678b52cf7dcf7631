/*
 * A command runs against the wiki context and returns a response document.
 */
package com.evvavo.cxml;

import com.xpn.xwiki.XWikiContext;

import org.jdom.Document;

public interface IcXMLcommand {

  public Document run(XWikiContext context);

}
