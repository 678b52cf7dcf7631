/*
 * Turns a parsed cXML document into a command object that produces the response. createCommand
 * takes the first child element of the root's Message or Request element and builds a key from its
 * parent's name and its own name, such as "Request.OrderRequest". It looks that key up in a
 * registry of factory methods, which is built on first use. An unknown key, or a missing request
 * element, falls back to BaseCommand, and a null document gives a PingCommand. One shared instance
 * serves all callers, and they all share the single static registry.
 */
package com.evvavo.cxml;

import com.evvavo.cxml.commands.BaseCommand;
import com.evvavo.cxml.commands.OrderRequestCommand;
import com.evvavo.cxml.commands.PingCommand;
import com.evvavo.cxml.commands.ProfileRequestCommand;
import com.evvavo.cxml.commands.PunchOutSetupRequestCommand;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class CommandFactory implements ICommandFactory {

  /**
   * Created eagerly, and the private constructor keeps it the only instance, so callers go through
   * getCommandFactoryInstance.
   */
  private static final CommandFactory commandFactoryInstance = new CommandFactory();

  /**
   * Stays null until the first getCommandRegistry call, and is read only through that method so it
   * is built before use.
   */
  private static HashMap<String, ICommandFactoryMethod> commandRegistry = null;

  private CommandFactory() {}

  /**
   * Synchronized so that two threads reaching a null registry at the same time cannot both build
   * it.
   */
  public synchronized HashMap<String, ICommandFactoryMethod> getCommandRegistry() {
    if (commandRegistry == null) {
      initCommandRegistry();
    }
    return commandRegistry;
  }

  /**
   * Each key is "<parent element name>.<request element name>", and each value builds the matching
   * command from the whole document and the request element.
   */
  private void initCommandRegistry() {
    commandRegistry = new HashMap<String, ICommandFactoryMethod>();
    commandRegistry.put("Request.ProfileRequest", new ICommandFactoryMethod() {

      public IcXMLcommand createCommandInstance(Document cxmlDocument, Element requestTypeElement) {
        return new ProfileRequestCommand(cxmlDocument, requestTypeElement);
      }

      public Date availableSince() {
        return new Date(1203952100000l);
      }

    });
    commandRegistry.put("Request.PunchOutSetupRequest", new ICommandFactoryMethod() {

      public IcXMLcommand createCommandInstance(Document cxmlDocument, Element requestTypeElement) {
        return new PunchOutSetupRequestCommand(cxmlDocument, requestTypeElement);
      }

      public Date availableSince() {
        return new Date(1204039446000l);
      }

    });
    commandRegistry.put("Request.OrderRequest", new ICommandFactoryMethod() {

      public IcXMLcommand createCommandInstance(Document cxmlDocument, Element requestTypeElement) {
        return new OrderRequestCommand(cxmlDocument, requestTypeElement);
      }

      public Date availableSince() {
        return new Date(1216285465000l);
      }

    });
  }

  public IcXMLcommand createCommand(Document cxmlDocument) {
    IcXMLcommand command;
    if (cxmlDocument != null) {
      Element requestTypeElement = getRequestMessageElement(cxmlDocument);
      // Kept as the result when there is no request element or its key is not registered, so
      // BaseCommand may receive a null element.
      command = new BaseCommand(cxmlDocument, requestTypeElement);
      if (requestTypeElement != null) {
        // The element was taken from Message or Request, so its parent is one of those. For
        // example, <cXML><Request><PunchOutSetupRequest/> gives "Request.PunchOutSetupRequest",
        // while any child of Message gives "Message.…", which no entry matches.
        String requestTypeName = requestTypeElement.getParentElement().getName() + "."
            + requestTypeElement.getName();
        if (getCommandRegistry().containsKey(requestTypeName)) {
          command = getCommandRegistry().get(requestTypeName).createCommandInstance(cxmlDocument,
              requestTypeElement);
        }
      }
    } else {
      // A null document has no request to dispatch, so the ping command gets neither a document
      // nor an element.
      command = new PingCommand(null, null);
    }
    return command;
  }

  /**
   * Returns null unless the root is named cXML. Message is preferred over Request, and if neither
   * exists, getFirstChildElement receives null and returns null.
   */
  Element getRequestMessageElement(Document cxmlDocument) {
    Element requestTypeElement = null;
    if (cxmlDocument != null) {
      Element rootElement = cxmlDocument.getRootElement();
      if ("cXML".equals(rootElement.getName())) {
        Element messageElement = rootElement.getChild("Message");
        if (messageElement == null) {
          messageElement = rootElement.getChild("Request");
        }
        requestTypeElement = getFirstChildElement(messageElement);
      }
    }
    return requestTypeElement;
  }

  /**
   * JDOM's getChildren lists only element children, so text and comments before the first element
   * are skipped. The result is null when there are none.
   */
  Element getFirstChildElement(Element messageElement) {
    Element element = null;
    if (messageElement != null) {
      List messageElementList = messageElement.getChildren();
      if ((messageElementList.size() > 0) && (messageElementList.get(0) != null)) {
        element = (Element) messageElementList.get(0);
      }
    }
    return element;
  }

  public static CommandFactory getCommandFactoryInstance() {
    return commandFactoryInstance;
  }

  /**
   * One implementation per registry key: createCommandInstance builds the command, and
   * availableSince returns a fixed timestamp for that entry.
   */
  public static interface ICommandFactoryMethod {

    public IcXMLcommand createCommandInstance(Document cxmlDocument, Element requestTypeElement);

    public Date availableSince();

  }

}
