/*
 * Posts cXML requests built by the base class helpers to the plug-in API, and checks each answer's
 * Status code and text together with the cart documents that the request leaves behind. The tests
 * cover GET pings, rejected methods and bodies, profile requests and sender authorization,
 * punch-out setup with create, edit and inspect, a failing cart save, order requests both complete
 * and incomplete, and request types that are not implemented. Each test starts from the wiki,
 * buyer and shared secret set up by the base class before it runs.
 */
package com.evvavo.cxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.store.XWikiHibernateStore;

import java.net.URLDecoder;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class CxmlRequestTest extends CxmlWikiTestCase {

  @Test
  public void getPingsAndOtherMethodsOrTextAreRejected() throws Exception {
    // A GET with no body is answered as a ping, and the answer is still a cXML document that can
    // be parsed.
    assertEquals("200 success", status(parse(api.handle_cXML_Request())));
    assertEquals("text/xml", response.getContentType());

    newRequest("PUT", "<cXML/>");
    // A method other than GET or POST gets a plain text message instead of a cXML envelope, but
    // the content type stays text/xml.
    assertTrue(api.handle_cXML_Request().startsWith("Invalid cxml Request: HTTP method PUT"));
    assertEquals("text/xml", response.getContentType());

    newRequest("POST", "not xml");
    // A POST body that cannot be parsed is also answered with plain text rather than a Status
    // element.
    assertTrue(api.handle_cXML_Request().startsWith("an Error occured: "));
    assertEquals("text/xml", response.getContentType());
  }

  @Test
  public void profileRequestListsTransactionsForAnAuthorizedSender() throws Exception {
    Document answer = post(cxml("s3cret", "AN01", "<ProfileRequest/>"));
    assertEquals("200 success", status(answer));
    List<?> transactions = answer.getRootElement().getChild("Response").getChild(
        "ProfileResponse").getChildren("Transaction");
    // Three transactions are expected. The first one's URL is the context URL's host followed by
    // the space and page, without the servlet path.
    assertEquals(3, transactions.size());
    assertEquals("http://shop.example.com/Main/cXML",
        ((Element) transactions.get(0)).getChildText("URL"));
  }

  @Test
  public void senderNeedsTheSharedSecretAndAKnownIdentity() throws Exception {
    // A wrong secret fails, and so does a well-formed identity that no user carries.
    assertEquals("401 Unauthorized", status(post(cxml("wrong", "AN01", "<ProfileRequest/>"))));
    assertEquals("401 Unauthorized", status(post(cxml("s3cret", "AN99", "<ProfileRequest/>"))));
    // an empty identity in a domain that no user field has matches nobody
    assertEquals("401 Unauthorized", status(post(cxml("s3cret", "", "<ProfileRequest/>").replace(
        "domain=\"NetworkID\"", "domain=\"Fax\""))));
    // the credential's domain names the user field its identity must match
    saveObject("XWiki.ann", "XWiki.XWikiUsers", "duns", "4711");
    // Again every occurrence is replaced, so both credentials switch to the DUNS domain and an
    // identity stored in that user's duns field.
    String dunsSender = cxml("s3cret", "AN99", "<ProfileRequest/>").replace(
        "<Credential domain=\"NetworkID\"><Identity>AN99", "<Credential domain=\"DUNS\"><Identity>4711");
    assertEquals("200 success", status(post(dunsSender)));

    // a wiki without a shared secret authorizes nobody, not even an empty secret
    startWiki(new XWikiHibernateStore());
    saveObject("XWiki.jdoe", "XWiki.XWikiUsers", "networkid", "AN01");
    assertEquals("401 Unauthorized", status(post(cxml("", "AN01", "<ProfileRequest/>"))));
  }

  @Test
  public void setupCreateMakesACartAndLogsTheUserIn() throws Exception {
    // With no cart id the setup request carries no ItemOut, which is what makes it a create.
    Document answer = post(cxml("s3cret", "AN01", setupRequest("create", null)));
    assertEquals("200 success", status(answer));
    // The StartPage URL is percent-encoded. After decoding, it leads through the login submit with
    // the buyer's name and password, and then through the cart id parameter.
    String url = URLDecoder.decode(answer.getRootElement().getChild("Response").getChild(
        "PunchOutSetupResponse").getChild("StartPage").getChildText("URL"), "UTF-8");
    assertTrue(url, url.startsWith("http://shop.example.com/Tools/ToTop?toTopURL=/xwiki/bin/"
        + "loginsubmit/XWiki/XWikiLogin?j_username=XWiki.jdoe&j_password=pw1&"));
    // 7 is the length of "cartId=", so this takes everything after it; it assumes cartId is the
    // last parameter.
    String cartId = url.substring(url.indexOf("cartId=") + 7);
    // Carts live in a space named after the user plus "_Cart", with the cart id as the page name.
    XWikiDocument cart = wiki.getDocument("jdoe_Cart." + cartId, context);
    assertFalse(cart.isNew());
    BaseObject cartObj = cart.getObject("Classes.CXMLShoppingCart");
    assertEquals("cookie-create", cartObj.getStringValue("buyerCookie"));
    assertEquals("https://buyer.example.com/create", cartObj.getStringValue("browserFormPostURL"));
    assertEquals("Jane Doe", cartObj.getStringValue("endUserName"));
    assertEquals("jane@buyer.example.com", cartObj.getStringValue("endUserEmail"));
    // A create stores the operation edit, not create.
    assertEquals("edit", cartObj.getStringValue("operation"));
  }

  @Test
  public void setupEditAndInspectUpdateTheCartOtherOperationsAreRejected() throws Exception {
    String cartId = createCart();
    // cartObj is read once and checked again after each request in the loop.
    BaseObject cartObj = wiki.getDocument("jdoe_Cart." + cartId, context).getObject(
        "Classes.CXMLShoppingCart");
    // setupRequest suffixes the cookie and the URL with the operation, so each pass proves that
    // this request's values were written over the previous ones.
    for (String operation : new String[] {"inspect", "edit"}) {
      assertEquals("200 success", status(post(cxml("s3cret", "AN01",
          setupRequest(operation, cartId)))));
      assertEquals(operation, cartObj.getStringValue("operation"));
      assertEquals("cookie-" + operation, cartObj.getStringValue("buyerCookie"));
      assertEquals("https://buyer.example.com/" + operation,
          cartObj.getStringValue("browserFormPostURL"));
    }
    assertEquals("400 Operation: delete not yet supported.", status(post(cxml("s3cret", "AN01",
        setupRequest("delete", cartId)))));
    // Removing the auxiliary id removes the only place the cart id appears, so the server cannot
    // find the cart.
    String noAuxiliaryId = setupRequest("edit", cartId).replaceAll(
        "<SupplierPartAuxiliaryID>.*</SupplierPartAuxiliaryID>", "");
    assertEquals("500 Internal Server Error", status(post(cxml("s3cret", "AN01", noAuxiliaryId))));
    // The failed request leaves the operation from the last successful edit in place.
    assertEquals("edit", cartObj.getStringValue("operation"));
  }

  @Test
  public void setupAnswersAnErrorWhenTheCartCannotBeSaved() throws Exception {
    // Only saves into a space ending in "_Cart" fail, so the user and preference saves below still
    // succeed.
    startWiki(new XWikiHibernateStore() {
      @Override
      public void saveXWikiDoc(XWikiDocument doc, XWikiContext context) throws XWikiException {
        if (doc.getSpace().endsWith("_Cart")) {
          throw new XWikiException(XWikiException.MODULE_XWIKI_STORE, 0, "disk full", null);
        }
        super.saveXWikiDoc(doc, context);
      }
    });
    // The new wiki starts empty, so the buyer and the secret must be saved again.
    saveObject("XWiki.jdoe", "XWiki.XWikiUsers", "networkid", "AN01", "shadowpasswd", "pw1");
    saveObject("XWiki.XWikiPreferences", "Evvavo.AribaPreferences", "asn_shared_secret", "s3cret");
    Document answer = post(cxml("s3cret", "AN01", setupRequest("create", null)));
    assertEquals("500 Shopping cart cannot be saved.", status(answer));
    // When the save fails, no StartPage is handed out.
    assertNull(answer.getRootElement().getChild("Response").getChild("PunchOutSetupResponse"));
  }

  @Test
  public void orderRequestOrdersTheCartOnce() throws Exception {
    String cartId = createCart();
    // The default order has a ShipTo and a BillTo, both with DeliverTo, plus two items that point
    // into the cart.
    assertEquals("200 success", status(post(cxml("s3cret", "AN01", orderRequest(cartId)))));
    XWikiDocument cart = wiki.getDocument("jdoe_Cart." + cartId, context);
    assertEquals(1, cart.getObject("Classes.CXMLShoppingCart").getIntValue("isOrdered"));
    // Ordering clears the operation, and isOrdered is stored as the integer 1.
    assertEquals("", cart.getObject("Classes.CXMLShoppingCart").getStringValue("operation"));
    BaseObject order = cart.getObject("Classes.CXMLShoppingCartOrder");
    assertEquals("PO-7", order.getStringValue("order_nr"));
    // Comparing through an Instant checks the same moment whatever the server's time zone.
    assertEquals(Date.from(OffsetDateTime.parse("2026-12-17T10:00:00+01:00").toInstant()),
        order.getDateValue("date"));
    assertEquals("Leave at the door", order.getStringValue("order_comment"));
    // Address objects are told apart by address_type: ShipTo becomes Shipping and BillTo becomes
    // Billing.
    BaseObject shipping = cart.getObject("Classes.CXMLShoppingCartAddress", "address_type",
        "Shipping");
    assertEquals("Buyer AG ShipTo", shipping.getStringValue("name"));
    // The address joins DeliverTo and Street, each followed by a newline. The phone concatenates
    // country, area and number: 41, 31 and 1234567 give 41311234567.
    assertEquals("Jane Doe\nMain 1\n", shipping.getStringValue("address"));
    assertEquals("41311234567", shipping.getStringValue("phone"));
    assertEquals("BillTo@buyer.example.com", cart.getObject("Classes.CXMLShoppingCartAddress",
        "address_type", "Billing").getStringValue("email"));

    // A second order of the same cart is refused.
    assertEquals("400 Shopping cart was ordered before. Cannot order same cart twice.",
        status(post(cxml("s3cret", "AN01", orderRequest(cartId)))));
  }

  @Test
  public void orderRequestWithMissingInformationLeavesTheCartOpen() throws Exception {
    String cartId = createCart();
    // Each request breaks one thing: orderDate renamed, its offset corrupted, ShipTo without
    // DeliverTo, no BillTo, an orderType attribute added, no items, and items pointing to the
    // unknown cart "nocart".
    String[] incomplete = {
        orderRequest(ORDER_ATTRIBUTES.replace("orderDate", "shipDate"),
            address("ShipTo", true) + address("BillTo", true), cartId),
        orderRequest(ORDER_ATTRIBUTES.replace("+01:00", "x"),
            address("ShipTo", true) + address("BillTo", true), cartId),
        orderRequest(ORDER_ATTRIBUTES, address("ShipTo", false) + address("BillTo", true), cartId),
        orderRequest(ORDER_ATTRIBUTES, address("ShipTo", true), cartId),
        orderRequest(ORDER_ATTRIBUTES + " orderType=\"blanket\"",
            address("ShipTo", true) + address("BillTo", true), cartId),
        orderRequest(ORDER_ATTRIBUTES, address("ShipTo", true) + address("BillTo", true), null),
        orderRequest("nocart")};
    // The answers are in the same order as the requests above and are matched by index.
    String[] answers = {
        "400 Expecting orderDate Attribute in OrderRequestHeader Element but found none.",
        "400 Malformatted orderDate Attribute in OrderRequestHeader Element.",
        "400 Expecting at least one DeliverTo children in ShipTo-PostalAdress.",
        "400 OrderRequest is missing important information.",
        "400 OrderRequest is missing important information.",
        "400 Expecting at least one ItemOut element but found none.",
        "400 OrderRequest is missing important information."};
    for (int i = 0; i < incomplete.length; i++) {
      assertEquals(answers[i], status(post(cxml("s3cret", "AN01", incomplete[i]))));
    }
    // None of the failed requests marked the cart as ordered or added an order object.
    XWikiDocument cart = wiki.getDocument("jdoe_Cart." + cartId, context);
    assertEquals(0, cart.getObject("Classes.CXMLShoppingCart").getIntValue("isOrdered"));
    assertEquals(null, cart.getObject("Classes.CXMLShoppingCartOrder"));
  }

  @Test
  public void unregisteredRequestIsNotImplemented() throws Exception {
    // The status text names NotImplementedRequest rather than the element that was sent.
    assertEquals("501 Request 'NotImplementedRequest' not implemented.",
        status(post(cxml("s3cret", "AN01", "<StatusUpdateRequest/>"))));
  }

}
