/*
 * Runs one cXML request and wraps its outcome in a cXML response document. run first checks
 * authorization through header data, which is lazily built from the request's Header child. It
 * then calls runCommand, whose base version answers Not Implemented, and turns a CxmlException
 * into a status code and message. Last, it has its CxmlDocumentBuilder append a Status and the
 * response element.
 */
package com.evvavo.cxml.commands;

import com.evvavo.cxml.HeaderData;
import com.evvavo.cxml.IHeaderData;
import com.evvavo.cxml.IcXMLcommand;
import com.xpn.xwiki.XWikiContext;

import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;

public class BaseCommand implements IcXMLcommand {

    /**
     * HTTP-style codes that end up in the code attribute of the response Status element.
     */
    public static final int STATUS_CODE_OK = 200;
    public static final int STATUS_CODE_ACCEPTED = 201;
    public static final int STATUS_CODE_NO_CONTENT = 204;

    public static final int STATUS_CODE_BAD_REQUEST = 400;
    public static final int STATUS_CODE_UNAUTHORIZED = 401;
    public static final int STATUS_CODE_PAYMENT_REQUIRED = 402;
    public static final int STATUS_CODE_FORBIDDEN = 403;
    public static final int STATUS_CODE_NOT_ACCEPTABLE = 406;
    public static final int STATUS_CODE_CONFLICT = 409;
    public static final int STATUS_CODE_PRECONDITION_FAILED = 412;
    public static final int STATUS_CODE_EXPECTATION_FAILED = 417;
    
    public static final int STATUS_CODE_INTERNAL_ERROR = 500;
    public static final int STATUS_CODE_NOT_IMPLEMENTED = 501;

    /**
     * May be null; the header lookup and getPayloadId then return null instead of failing.
     */
    private Document requestDoc; 
    
    private int statusCode;
    
    private String message;
    
    private String requestType;

    private Element requestTypeElement;
    /**
     * Created on first use by getHeaderData unless setHeader ran earlier, so setHeader only takes
     * effect if it is called before the first authorization check.
     */
    private IHeaderData headerData;
    
    /**
     * Each command owns one builder, whose document gets its payloadID and timestamp when the
     * command is constructed; each run call appends another Response to it.
     */
    private CxmlDocumentBuilder docBuilder = new CxmlDocumentBuilder();

    private BaseCommand(Document cxmlDocument) {
        this.requestDoc = cxmlDocument;
    }

    public BaseCommand(Document cxmlDocument, Element requestTypeElement) {
        this(cxmlDocument);
        
        this.requestTypeElement = requestTypeElement;
    }
    
    /**
     * docBuilder is used to wrap the response status and body in a cXML document
     */
    public final Document run(XWikiContext context) {
        Element responseElement = null;
        // When unauthorized, runCommand is skipped and requestType is normally still unset, so
        // "NotImplementedRequest" becomes an empty "NotImplementedResponse" element.
        if (isAuthorized(context)) {
            try {
                responseElement = runCommand(context);
            } catch (CxmlException cexcept) {                
                // responseElement stays null here, so the reply carries only the Status.
                setStatusCode(cexcept.getStatusCode());
                setStatusMessage(cexcept.getMessage());
            }
        } else { 
            responseElement = new Element(
                getRequestType().replace("Request","Response")
            );
        }
        // Arguments are evaluated left to right, so getStatusCode can set "Unauthorized" before
        // getStatusMessage reads it; Status is added before the body so the body lands in the same
        // Response.
        docBuilder.addResponseStatus(getStatusCode(context), getStatusMessage());
        if(responseElement != null){
            docBuilder.addResponseBody(responseElement);
        }
        return docBuilder.getCxmlDocument();    
    }   
    
    Element runCommand(XWikiContext context) throws CxmlException {
        // The message stays null, so getStatusMessage reports "Request 'NotImplementedRequest' not
        // implemented.".
        setStatusCode(STATUS_CODE_NOT_IMPLEMENTED);
        setRequestType("NotImplementedRequest");
        return new Element("Response");
    }

    String formatDate(Date now) {
        return docBuilder.formatDate(now);
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    boolean isAuthorized(XWikiContext context) {
        return getHeaderData().isAuthorized(context);
    }

    void setStatusMessage(String statusMessage) {
        this.message = statusMessage;
    }

    /**
     * Authorization is checked again here and overrides any stored code and message with 401
     * "Unauthorized".
     */
    public final int getStatusCode(XWikiContext context) {
        if (!isAuthorized(context)) {
            setStatusMessage("Unauthorized");
            return STATUS_CODE_UNAUTHORIZED;
        }
        return statusCode;
    }

    public String getStatusMessage() {
        if (message == null) {
            return "Request '" + getRequestType() + "' not implemented.";
        }
        return message;
    }

    public String getRequestType() {
        if (requestType == null) {
            return "NotImplementedRequest";
        }
        return requestType;
    }

    void setRequestType(String requestType) {
        this.requestType = requestType;
    }


    Document getRequestDoc() {
        return requestDoc;
    }

    Element getRequestTypeElement() {
        return requestTypeElement;
    }
    
    void setHeader(IHeaderData headerData) {
        this.headerData = headerData;
    }
    
    IHeaderData getHeaderData() {
        if (headerData == null) {
            headerData = new HeaderData(extractHeaderElement());
        }
        return headerData;
    }
    
    /**
     * Returns null when there is no request document, no root or no Header child; HeaderData is
     * then built from that null.
     */
    Element extractHeaderElement() {
        if( getRequestDoc() == null 
            || getRequestDoc().getRootElement() == null) {
            return null;
        }
        return getRequestDoc().getRootElement().getChild("Header");
    }
    
    /**
     * The payloadID attribute of the request root, or null if the request has no document or root.
     */
    String getPayloadId() {
        if( getRequestDoc() == null 
            || getRequestDoc().getRootElement() == null) {
            return null;
        }
        return getRequestDoc().getRootElement().getAttributeValue("payloadID");
    }
    
    
    
}
