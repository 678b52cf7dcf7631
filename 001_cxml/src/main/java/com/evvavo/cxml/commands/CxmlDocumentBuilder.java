/*
 * Builds an outgoing cXML document whose root carries xml:lang, payloadID and timestamp attributes
 * plus the cXML DOCTYPE, all set up when the builder is constructed. Callers then append Response,
 * Message and Header children, and these appear under the root in the order of the calls. Dates
 * are converted to and from the cXML form, which has a colon in the timezone offset. Header
 * credentials come from a field of the current user's object, read through HeaderData.
 */
package com.evvavo.cxml.commands;

import com.evvavo.cxml.HeaderData;
import com.xpn.xwiki.XWikiContext;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class CxmlDocumentBuilder {

    private static Log mLogger = LogFactory.getFactory().getInstance(
            CxmlDocumentBuilder.class);

    /**
     * Runs once per builder instance, so each builder gets its own payloadID and timestamp; it can
     * call newPayloadId because the static rand is initialized at class load, before any instance
     * exists.
     */
    private Document cxmlDocument = new Document(
            new Element("cXML").setAttribute("lang", "en-US",
                    Namespace.XML_NAMESPACE).setAttribute("payloadID",
                    newPayloadId()).setAttribute("timestamp",
                    newcXMLTimeStamp()), new DocType("cXML",
                    "http://xml.cxml.org/schemas/cXML/1.2.014/cXML.dtd"));

    /**
     * Shared by all builders for the random part of the payloadID.
     */
    private static Random rand = new Random();

    /**
     *
     * payloadId as yyyyMMddhhmmssmm.random@hostname
     *
     * yyyy = year, MM = month, dd = day, hh = hour, mm = minute, ss = second,
     * random = random number
     *
     * @return A new cXML PayloadId
     */
    private String newPayloadId() {
        // Any failure here, such as the host name lookup throwing, is logged, and the payloadID
        // attribute is set to an empty value.
        try {
            return new SimpleDateFormat("yyyyMMddhhmmssmm").format(new Date())
                    + "." + Long.toString(rand.nextInt()) + "@"
                    + InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            mLogger.error(e);
            return "";
        }
    }

    private String newcXMLTimeStamp() {
        return formatDate(new Date());
    }

    String formatDate(Date now) {
        // Z yields an offset such as "+0200"; splitting before its last two characters gives "+02"
        // + ":" + "00", that is "+02:00".
        String cXMLdateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .format(now);
        // insert a ':' into the timezone offset
        cXMLdateStr = cXMLdateStr.substring(0, cXMLdateStr.length() - 2) + ":"
                + cXMLdateStr.substring(cXMLdateStr.length() - 2);
        return cXMLdateStr;
    }

    /**
     *
     * @param dateStr
     * @return parsed date
     * @throws ParseException
     */
    Date parseCXmlDate(String dateStr) throws ParseException {
        // remove the ':' from the timezone offset before parsing
        if (":".equals(dateStr.substring(dateStr.length() - 3,
                dateStr.length() - 2))) {
            // Reverses formatDate: for "+02:00" the third-to-last character is ':', so the result
            // ends in "+0200", which Z can parse. The input must have at least three characters,
            // or substring throws.
            dateStr = dateStr.substring(0, dateStr.length() - 3)
                    + dateStr.substring(dateStr.length() - 2);
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateStr);
    }

    public Document getCxmlDocument() {
        return cxmlDocument;
    }

    /**
     * Reuses the first Response child and creates one only when none exists.
     */
    private Element getResponseBodyElement() {
        if (cxmlDocument.getRootElement().getChild(
                "Response") == null) {
            cxmlDocument.getRootElement().addContent(
                    new Element("Response"));
        }
        return cxmlDocument.getRootElement().getChild(
                "Response");
    }

    /**
     * Appends a new Response holding a Status on every call; a later addResponseBody joins this
     * one only if no Response came before it.
     */
    public void addResponseStatus(int statusCode, String statusMessage) {
        // Add next to the header...
        cxmlDocument.getRootElement().addContent(
                new Element("Response").addContent(
                        new Element("Status")
                                .setAttribute(
                                        new Attribute("code", ""+statusCode)
                                ).setAttribute(
                                        new Attribute("text", statusMessage)
                                )
                        )
                );
    }

    public void addResponseBody(Element responseElement) {
        getResponseBodyElement().addContent(responseElement);
    }

    /**
     * Reuses the first Message child and creates one only when none exists.
     */
    private Element getMessageBodyElement() {
        if (cxmlDocument.getRootElement().getChild("Message") == null) {
            cxmlDocument.getRootElement().addContent(new Element("Message"));
        }
        return cxmlDocument.getRootElement().getChild("Message");
    }

    public void addMessageBody(Element messageElement) {
        getMessageBodyElement().addContent(messageElement);
    }

    /**
     * The Header is created once, but From, To and Sender are appended on each call, so a second
     * call duplicates them.
     */
    public void addHeader(XWikiContext context) {
        if (cxmlDocument.getRootElement().getChild("Header") == null) {
            cxmlDocument.getRootElement().addContent(new Element("Header"));
        }
        addFromCredentials();
        addToCredentials(context);
        addSenderCredentials(context);
    }

    /**
     * Sender carries the same user identity as To, plus a fixed UserAgent.
     */
    private void addSenderCredentials(XWikiContext context) {
        cxmlDocument.getRootElement().getChild("Header").addContent(
                new Element("Sender").addContent(
                        new Element("Credential").setAttribute("domain",
                                "AribaNetworkUserId").addContent(
                                new Element("Identity").addContent(
                                        getToCredential(context)))).addContent(
                        new Element("UserAgent").addContent("evvavo-cxml")));
    }

    private void addToCredentials(XWikiContext context) {
        cxmlDocument.getRootElement().getChild("Header").addContent(
                new Element("To").addContent(
                        new Element("Credential").setAttribute("domain",
                                "AribaNetworkUserId").addContent(
                                new Element("Identity").addContent(
                                        getToCredential(context)))));
    }

    /**
     * Only HeaderData's user lookup is used, so it is built without a header element; the value is
     * the current user's AribaNetworkUserId field.
     */
    private String getToCredential(XWikiContext context) {
        return new HeaderData(null).getUserObjectField(context.getUser(),
                "AribaNetworkUserId", context);
    }

    /**
     * The From identity is a fixed string in the NetworkID domain, not read from the context.
     */
    private void addFromCredentials() {
        cxmlDocument.getRootElement().getChild("Header").addContent(
                new Element("From").addContent(
                        new Element("Credential").setAttribute("domain",
                                "NetworkID").addContent(
                                new Element("Identity").addContent(
                                        "AN00000000000-T"))));
    }

}
