/*
 * Turns a parsed cXML document, or null, into a runnable command.
 */
package com.evvavo.cxml;

import org.jdom.Document;

public interface ICommandFactory {

  public IcXMLcommand createCommand(Document cxmlDocument);

}
