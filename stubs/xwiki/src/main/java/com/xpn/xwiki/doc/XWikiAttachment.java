package com.xpn.xwiki.doc;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Stand-in for the XWiki platform's attachment: the file of that name attached to a document.
 */
public class XWikiAttachment {

  private XWikiDocument doc;
  private String filename;

  public XWikiAttachment(XWikiDocument doc, String filename) {
    this.doc = doc;
    this.filename = filename;
  }

  public String getFilename() {
    return filename;
  }

  public byte[] getContent(XWikiContext context) throws XWikiException {
    byte[] content = doc.getAttachmentContent(filename);
    if (content == null) {
      throw new XWikiException(XWikiException.MODULE_XWIKI_STORE,
          XWikiException.ERROR_XWIKI_STORE_HIBERNATE_LOADING_ATTACHMENT, "No attachment "
          + filename + " on " + doc.getFullName(), null);
    }
    return content;
  }

}
