/*
 * Builds a fresh wiki for every test and supplies helpers to drive the plug-in API with mock HTTP
 * requests. startWiki must run first, because newRequest writes into the context it creates. post
 * combines newRequest with the API call and parses the answer, and status pulls the result code
 * out of that parsed answer. The string builders assemble a cXML envelope, setup requests,
 * addresses and order requests, so a test can break one part with a string replacement and keep
 * the rest valid.
 */
package com.evvavo.cxml;

import com.evvavo.cxml.plugin.PunchOutPluginApi;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.store.XWikiHibernateStore;
import com.xpn.xwiki.web.XWikiRequest;
import com.xpn.xwiki.web.XWikiResponse;

import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.xml.sax.InputSource;

/**
 * A wiki with the cXML plug-in loaded as the host loads it, a buyer XWiki.jdoe (network id AN01)
 * and the wiki's shared secret, and the cXML requests a procurement system sends.
 */
public abstract class CxmlWikiTestCase {

  /**
   * Every field is replaced by startWiki or newRequest, so tests must read them again after such a
   * call.
   */
  protected XWikiContext context;
  protected XWiki wiki;
  protected PunchOutPluginApi api;
  /**
   * request and response are replaced by each newRequest, so reading response after a post shows
   * that post's response.
   */
  protected MockHttpServletRequest request;
  protected MockHttpServletResponse response;

  @Before
  public void startWiki() throws Exception {
    // Adds the buyer with network id AN01 and a password, and puts the shared secret into the wiki
    // preferences.
    startWiki(new XWikiHibernateStore());
    saveObject("XWiki.jdoe", "XWiki.XWikiUsers", "networkid", "AN01", "shadowpasswd", "pw1");
    saveObject("XWiki.XWikiPreferences", "Evvavo.AribaPreferences", "asn_shared_secret", "s3cret");
  }

  /**
   * This overload lets a test pass a store subclass that counts or fails saves. After this call no
   * user or secret exists until a test saves them.
   */
  protected void startWiki(XWikiHibernateStore store) throws Exception {
    context = new XWikiContext();
    // The host and path of this URL are the ones the plug-in's answers are expected to build their
    // URLs from.
    context.setURL(new URL("http://shop.example.com/xwiki/bin/view/Main/cXML"));
    context.setUser("XWiki.jdoe");
    // The plug-in is loaded by class name, the same way the host loads it.
    wiki = new XWiki(store, List.of("com.evvavo.cxml.plugin.PunchOutPlugin"), context);
    // Gives the context a request and a response before the plug-in API is fetched.
    newRequest("GET", null);
    api = (PunchOutPluginApi) wiki.getPluginApi("celementscxml", context);
  }

  protected void newRequest(String method, String body) {
    request = new MockHttpServletRequest(method, "/xwiki/bin/view/Main/cXML");
    if (body != null) {
      // getBytes uses the default charset; the bodies built here contain only ASCII.
      request.setContent(body.getBytes());
    }
    response = new MockHttpServletResponse();
    context.setRequest(new XWikiRequest(request));
    context.setResponse(new XWikiResponse(response));
  }

  /**
   * fieldValues alternates name and value, for example "a", 1, "b", 2 sets a to 1 and b to 2. An
   * odd count fails on the last name. Each call adds a new object and leaves existing ones in
   * place.
   */
  protected BaseObject saveObject(String fullName, String className, Object... fieldValues)
      throws Exception {
    XWikiDocument doc = wiki.getDocument(fullName, context);
    BaseObject obj = doc.newObject(className, context);
    for (int i = 0; i < fieldValues.length; i += 2) {
      obj.set((String) fieldValues[i], fieldValues[i + 1], context);
    }
    wiki.saveDocument(doc, context);
    return obj;
  }

  protected Document post(String cxmlRequest) throws Exception {
    newRequest("POST", cxmlRequest);
    return parse(api.handle_cXML_Request());
  }

  protected static Document parse(String xml) throws Exception {
    SAXBuilder builder = new SAXBuilder();
    // Resolving every entity to empty input keeps the DOCTYPE's DTD from being fetched, so parsing
    // works without a network.
    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    return builder.build(new StringReader(xml));
  }

  /**
   * Joins the code and text attributes of Response/Status, for example "200 success"; it throws if
   * the answer has no Response.
   */
  protected static String status(Document answer) {
    Element status = answer.getRootElement().getChild("Response").getChild("Status");
    return status.getAttributeValue("code") + " " + status.getAttributeValue("text");
  }

  /**
   * The identity goes into both the From and the Sender credential, both in the NetworkID domain;
   * the secret goes into the Sender only.
   */
  protected static String cxml(String secret, String identity, String request) {
    return "<?xml version=\"1.0\"?>\n<!DOCTYPE cXML SYSTEM"
        + " \"http://xml.cxml.org/schemas/cXML/1.2.014/cXML.dtd\">\n"
        + "<cXML payloadID=\"1@buyer.example.com\"><Header><From><Credential domain=\"NetworkID\">"
        + "<Identity>" + identity + "</Identity></Credential></From><Sender><Credential"
        + " domain=\"NetworkID\"><Identity>" + identity + "</Identity><SharedSecret>" + secret
        + "</SharedSecret></Credential></Sender></Header><Request>" + request + "</Request></cXML>";
  }

  /**
   * A null cartId leaves out the ItemOut; otherwise one item carries the auxiliary id cartId
   * followed by "-1", which is how a setup request names its cart.
   */
  protected static String setupRequest(String operation, String cartId) {
    return "<PunchOutSetupRequest operation=\"" + operation + "\"><BuyerCookie>cookie-" + operation
        + "</BuyerCookie><Contact><Name>Jane Doe</Name><Email>jane@buyer.example.com</Email>"
        + "</Contact><BrowserFormPost><URL>https://buyer.example.com/" + operation + "</URL>"
        + "</BrowserFormPost>" + ((cartId == null) ? "" : "<ItemOut quantity=\"1\"><ItemID>"
        + "<SupplierPartID>A-1</SupplierPartID><SupplierPartAuxiliaryID>" + cartId
        + "-1</SupplierPartAuxiliaryID></ItemID></ItemOut>") + "</PunchOutSetupRequest>";
  }

  /**
   * @return the id of the new cart, read from the StartPage URL
   */
  protected String createCart() throws Exception {
    Document answer = post(cxml("s3cret", "AN01", setupRequest("create", null)));
    String url = URLDecoder.decode(answer.getRootElement().getChild("Response").getChild(
        "PunchOutSetupResponse").getChild("StartPage").getChildText("URL"), "UTF-8");
    // Unlike the inline +7 in the tests, this takes the offset from the key's length.
    return url.substring(url.indexOf("cartId=") + "cartId=".length());
  }

  /**
   * withDeliverTo false leaves out DeliverTo. The name and the email embed the type so tests can
   * tell ShipTo from BillTo.
   */
  protected static String address(String type, boolean withDeliverTo) {
    return "<" + type + "><Address><Name>Buyer AG " + type + "</Name><PostalAddress>"
        + (withDeliverTo ? "<DeliverTo>Jane Doe</DeliverTo>" : "") + "<Street>Main 1</Street>"
        + "<City>Bern</City><PostalCode>3000</PostalCode><Country>CH</Country></PostalAddress>"
        + "<Email>" + type + "@buyer.example.com</Email><Phone><TelephoneNumber><CountryCode>41"
        + "</CountryCode><AreaOrCityCode>31</AreaOrCityCode><Number>1234567</Number>"
        + "</TelephoneNumber></Phone></Address></" + type + ">";
  }

  /**
   * headerAttributes go verbatim into the start tag, so tests can rename or corrupt attributes. It
   * always adds items 1 and 2, or no items at all when cartId is null.
   */
  protected static String orderRequest(String headerAttributes, String header, String cartId) {
    return "<OrderRequest><OrderRequestHeader " + headerAttributes + ">" + header
        + "<Comments>Leave at the door</Comments></OrderRequestHeader>" + item(cartId, 1)
        + item(cartId, 2) + "</OrderRequest>";
  }

  protected static String orderRequest(String cartId) {
    return orderRequest(ORDER_ATTRIBUTES, address("ShipTo", true) + address("BillTo", true),
        cartId);
  }

  /**
   * The orderDate carries an explicit offset, so the time stored by the server is a fixed instant.
   */
  protected static final String ORDER_ATTRIBUTES = "orderID=\"PO-7\" orderDate="
      + "\"2026-12-17T10:00:00+01:00\"";

  private static String item(String cartId, int number) {
    // The auxiliary id is cartId, a dash and the item number, for example abc-2 for item 2.
    return (cartId == null) ? "" : "<ItemOut quantity=\"1\"><ItemID><SupplierPartID>A-" + number
        + "</SupplierPartID><SupplierPartAuxiliaryID>" + cartId + "-" + number
        + "</SupplierPartAuxiliaryID></ItemID></ItemOut>";
  }

}
