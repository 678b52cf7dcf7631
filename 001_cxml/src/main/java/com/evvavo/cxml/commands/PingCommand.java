/*
 * Answers a cXML PingRequest with status OK and no response element, and overrides isAuthorized to
 * return true so every caller reaches runCommand.
 */
package com.evvavo.cxml.commands;

import com.xpn.xwiki.XWikiContext;

import org.jdom.Document;
import org.jdom.Element;

public class PingCommand extends BaseCommand {

	public PingCommand(final Document cxmlDocument, final Element requestTypeElement) {
		super(cxmlDocument, requestTypeElement);
		setRequestType("PingRequest");
	}

	@Override
	Element runCommand(XWikiContext context) throws CxmlException {
		setStatusCode(STATUS_CODE_OK);
		setStatusMessage("success");
		return null;
	}

	@Override
	boolean isAuthorized(XWikiContext context) {
		return true;
	}

}
