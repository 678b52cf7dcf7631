/*
 * Serves a cXML endpoint. processRequest accepts only POST and GET, parses a POST body into a JDOM
 * document, asks the command factory for a command and returns that command's result as
 * pretty-printed XML. A GET skips parsing, so the factory receives null. Parse and I/O errors
 * become a short message instead. getFormEncodedMessage builds the checkout form that carries a
 * punch-out order message. The parser and the factory are created lazily on first use, and
 * package-private setters can replace them.
 */
package com.evvavo.cxml;

import com.evvavo.cxml.commands.PunchOutOrderMessageCommand;
import com.xpn.xwiki.XWikiContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestHandler {

  private static Log mLogger = LogFactory.getFactory().getInstance(RequestHandler.class);

  /**
   * Null until getCxmlParser creates it or setBuilder supplies one.
   */
  private IcXMLParser builder;

  /**
   * Null until getCommandFactory falls back to the shared CommandFactory or setCommandFactory
   * supplies one.
   */
  private ICommandFactory commandFactory;

  /**
   * Returns the response body as a string, and sets the text/xml content type on every path,
   * including the error messages.
   */
  public String processRequest(XWikiContext context) {
    String response = "";
    HttpServletRequest request = context.getRequest().getHttpServletRequest();
    // Any other HTTP method gets an explanatory text and runs no command.
    if (!"POST".equals(request.getMethod()) && !"GET".equals(request.getMethod())) {
      response = "Invalid cxml Request: HTTP method " + request.getMethod() + " not"
          + " allowed.<br/> " + "Please use POST to submitt your cXML"
          + " request (see http://www.cxml.org/).";
    } else {
      IcXMLcommand command;
      try {
        Document domDoc = null;
        // A GET leaves domDoc null, which CommandFactory turns into a PingCommand.
        if ("POST".equals(request.getMethod())) {
          InputStream in = request.getInputStream();
          domDoc = getCxmlParser().build(in);
          // the request content holds the shared secret and is therefore not logged
          mLogger.error("got a cxml-Request");
        }
        command = getCommandFactory().createCommand(domDoc);
        Document responseDoc = command.run(context);
        response = writeCxmlOutput(responseDoc);
        mLogger.error("answering with the following cxml-Response: \n" + response);
      } catch (JDOMException exp) {
        mLogger.error(exp);
        response = "an Error occured: " + exp.getMessage();
      } catch (IOException exp) {
        mLogger.error(exp);
        response = "an Error uccured: " + exp.getMessage();
      }
    }
    context.getResponse().setContentType("text/xml");
    return response;
  }

  String getFormEncodedMessage(IShoppingCart shoppingCart, XWikiContext context)
      throws IOException {
    // The order message is Base64-encoded from its UTF-8 bytes so it fits in an HTML attribute.
    // The script then submits the form to the buyer's URL, escaped for the attribute, without a
    // click.
    Document orderMessage = new PunchOutOrderMessageCommand(shoppingCart).run(context);
    String orderMessageText = writeCxmlOutput(orderMessage);
    mLogger.debug("checkingout: " + orderMessageText);
    return "<form id=\"cxml_base64_buy\" method=\"post\" action=\""
        + StringEscapeUtils.escapeHtml(shoppingCart.getBrowserFormPostURL(context)) + "\" >"
        + "<input type=\"hidden\" name=\"cXML-base64\" value=\""
        + new String(Base64.encodeBase64(orderMessageText.getBytes("UTF-8")))
        + "\" /> <input type=\"submit\"  value=\"buy\" />"
        + "</form> <script type=\"text/javascript\">"
        + "document.forms.cxml_base64_buy.submit();" + "</script>";
  }

  /**
   * Pretty format adds indentation and line breaks to the serialized document.
   */
  private String writeCxmlOutput(Document responseDoc) throws IOException {
    XMLOutputter fmt = new XMLOutputter(Format.getPrettyFormat());
    StringWriter strWriter = new StringWriter();
    fmt.output(responseDoc, strWriter);
    return strWriter.toString();
  }

  /**
   * Created once per RequestHandler and reused. build is synchronized because every call shares
   * the single SAXBuilder.
   */
  IcXMLParser getCxmlParser() {
    if (builder == null) {
      builder = new IcXMLParser() {

        // false makes the builder non-validating.
        private SAXBuilder saxBuilder = new SAXBuilder(false);

        public synchronized Document build(InputStream in) throws JDOMException, IOException {
          saxBuilder.setEntityResolver(new EntityResolver() {

            public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
                IOException {
              // A DTD reference ending in cXML.dtd is served from the classpath resource
              // /cXML.dtd, not from its system identifier.
              if (systemId.endsWith("cXML.dtd")) {
                InputStream inStream = RequestHandler.class.getResourceAsStream("/cXML.dtd");
                return new InputSource(inStream);
              }
              mLogger.debug("Looking for external Entity : " + systemId + " , " + publicId);
              // never fetch other external entities
              return new InputSource(new StringReader(""));
            }

          });
          // Entity references stay in the tree as references and are not replaced by their
          // content.
          saxBuilder.setExpandEntities(false);
          return saxBuilder.build(in);
        }

      };
    }
    return builder;
  }

  void setBuilder(IcXMLParser builder) {
    this.builder = builder;
  }

  void setCommandFactory(ICommandFactory factory) {
    this.commandFactory = factory;
  }

  /**
   * Defaults to the shared CommandFactory singleton when none was set.
   */
  ICommandFactory getCommandFactory() {
    if (commandFactory == null) {
      commandFactory = CommandFactory.getCommandFactoryInstance();
    }
    return commandFactory;
  }

  /**
   * Lets setBuilder swap the parsing step without changing processRequest.
   */
  interface IcXMLParser {

    public Document build(InputStream in) throws JDOMException, IOException;

  }

}
