package com.evvavo.cxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvavo.cxml.api.ShoppingCartApi;
import com.xpn.xwiki.api.User;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.user.api.XWikiUser;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class ShoppingCartTest extends CxmlWikiTestCase {

  /**
   * Simulates following a link: a fresh GET whose only parameter is the cart id.
   */
  private ShoppingCartApi cartFromLink(String cartId) {
    newRequest("GET", null);
    request.addParameter("cartId", cartId);
    return api.getShoppingCart();
  }

  @Test
  public void cartComesFromTheRequestOrItsCookie() throws Exception {
    String cartId = createCart();
    assertEquals(cartId, cartFromLink(cartId).getShoppingCartId());
    // A cart found by parameter is echoed into a cartId cookie.
    assertEquals(cartId, response.getCookie("cartId").getValue());

    newRequest("GET", null);
    // With no parameter, the cookie alone selects the cart.
    request.setCookies(new Cookie("cartId", cartId));
    assertEquals(cartId, api.getShoppingCart().getShoppingCartId());

    newRequest("GET", null);
    // Without a parameter or a cookie, false returns null, while true creates a guest cart, sets
    // its cookie and leaves it editable.
    assertNull(api.getShoppingCart(false));
    ShoppingCartApi guestCart = api.getShoppingCart(true);
    assertEquals(guestCart.getShoppingCartId(), response.getCookie("cartId").getValue());
    assertTrue(guestCart.isEditable());
  }

  @Test
  public void itemsAddUpInAnEditableCartOnly() throws Exception {
    String cartId = createCart();
    ShoppingCartApi cart = cartFromLink(cartId);
    cart.addItemToCart("A-1", 2, 12.5, "Pen");
    cart.addItemToCart("A-1", 2, 12.5, "Pen");
    cart.addItemToCart("B-2", 1, 3.2, "Ink\n");
    // The same article is merged into one line: 2 + 2 + 1 = 5 pieces, and 4 × 12.5 + 3.2 = 53.2.
    // The tax and gross amounts multiply that total by 0.08 and 1.08.
    assertEquals(5, cart.countItems());
    assertEquals(53.2f, cart.getTotalPrice(), 0);
    assertEquals(53.2 * 0.08, cart.getTaxAmount(0.08), 1e-5);
    assertEquals(53.2 * 1.08, cart.getPriceInclTax(0.08), 1e-5);
    assertEquals(2, cart.getItems().size());
    // The quantity is set rather than added, so A-1 drops to 1 and the count becomes 1 + 1 = 2.
    cart.setNumberForItem("A-1", 1);
    assertEquals(2, cart.countItems());

    // Inspect makes the cart read-only, so the add and the quantity change below leave the count
    // at 2.
    post(cxml("s3cret", "AN01", setupRequest("inspect", cartId)));
    cart = cartFromLink(cartId);
    cart.addItemToCart("C-3", 1, 1, "Clip");
    cart.setNumberForItem("A-1", 7);
    assertEquals(2, cart.countItems());
  }

  @Test
  public void orderedCartGivesTheOrderData() throws Exception {
    String cartId = createCart();
    post(cxml("s3cret", "AN01", orderRequest(cartId)));
    ShoppingCartApi cart = cartFromLink(cartId);
    assertTrue(cart.isOrdered());
    assertFalse(cart.isEditable());
    // After ordering, the operation is empty, and both the order number and the customer reference
    // are the orderID.
    assertEquals("", cart.getOperation());
    assertEquals("PO-7", cart.getOrderNumber());
    assertEquals("PO-7", cart.getCustomerOrderReference());
    assertEquals(OffsetDateTime.parse("2026-12-17T10:00:00+01:00").toInstant(),
        cart.getCustomerBestDate().toInstant());
    assertEquals("Leave at the door", cart.getOrderComment());
    assertEquals("Bern", cart.getShippingAddress().getProperty("city").getValue());
    assertEquals("Buyer AG BillTo", cart.getBillingAddress().getProperty("name").getValue());

    ShoppingCartApi openCart = cartFromLink(createCart());
    assertFalse(openCart.isOrdered());
    openCart.markCartOrdered();
    // A fresh lookup sees the mark, so markCartOrdered stores the flag.
    assertTrue(cartFromLink(openCart.getShoppingCartId()).isOrdered());
  }

  @Test
  public void cartNameAndDocumentNeedEditRights() throws Exception {
    String cartId = createCart();
    // Grants the buyer view and edit on the cart space; another user gets no such right.
    saveObject("jdoe_Cart.WebPreferences", "XWiki.XWikiGlobalRights", "levels", "view,edit",
        "users", "XWiki.jdoe", "allow", 1);
    ShoppingCartApi cart = cartFromLink(cartId);
    assertEquals("jdoe_Cart." + cartId, cart.getFullName());
    assertEquals("jdoe_Cart." + cartId, cart.getDocument().getDocument().getFullName());
    post(cxml("s3cret", "AN01", orderRequest(cartId)));
    // After the order and a switch to a user without rights, name, document and order number all
    // come back null.
    context.setUser("XWiki.other");
    assertNull(cart.getFullName());
    assertNull(cart.getDocument());
    assertNull(cart.getOrderNumber());

    // Programming right gives the admin the document, yet getFullName still returns null.
    saveObject("XWiki.XWikiPreferences", "XWiki.XWikiGlobalRights", "levels", "programming",
        "users", "XWiki.admin", "allow", 1);
    context.setUser("XWiki.admin");
    assertNull(cart.getFullName());
    assertEquals("jdoe_Cart." + cartId, cart.getDocument().getDocument().getFullName());
  }

  @Test
  public void checkoutPostsTheOrderMessageToTheBuyer() throws Exception {
    String cartId = createCart();
    ShoppingCartApi cart = cartFromLink(cartId);
    cart.addItemToCart("A-1", 2, 1180, "Pen");
    cart.addItemToCart("B-2", 1, 3.2, "Ink");
    BaseObject cartObj = wiki.getDocument("jdoe_Cart." + cartId, context).getObject(
        "Classes.CXMLShoppingCart");
    // Express is expected to add a third ItemIn described as a delivery charge; the header total
    // stays 2 × 1180 + 3.2 = 2363.20.
    cartObj.setIntValue("express", 1);
    // The ampersand in the URL must come out escaped as &amp; in the form action.
    cartObj.setStringValue("browserFormPostURL", "https://buyer.example.com/po?id=4&step=2");
    Locale locale = Locale.getDefault();
    String form;
    // A German default would write 1180,00. The finally restores the locale even if checkout
    // throws.
    try {
      // amounts are written in cXML's own format on a server of any locale
      Locale.setDefault(Locale.GERMANY);
      form = cart.checkoutToProcurementApp();
    } finally {
      Locale.setDefault(locale);
    }
    assertTrue(form, form.contains("action=\"https://buyer.example.com/po?id=4&amp;step=2\""));
    // 7 is the length of value=" ; the Base64 payload runs up to the next quote.
    String base64 = form.substring(form.indexOf("value=\"") + 7);
    Document message = parse(new String(Base64.decodeBase64(base64.substring(0,
        base64.indexOf('"'))), "UTF-8"));
    Element orderMessage = message.getRootElement().getChild("Message").getChild(
        "PunchOutOrderMessage");
    assertEquals("cookie-create", orderMessage.getChildText("BuyerCookie"));
    assertEquals("2363.20", orderMessage.getChild("PunchOutOrderMessageHeader").getChild("Total")
        .getChildText("Money"));
    List<?> items = orderMessage.getChildren("ItemIn");
    assertEquals(3, items.size());
    // Items in the message are numbered from 0, unlike the -1 and -2 ids in the test requests.
    assertEquals(cartId + "-0", ((Element) items.get(0)).getChild("ItemID").getChildText(
        "SupplierPartAuxiliaryID"));
    assertEquals("1180.00", ((Element) items.get(0)).getChild("ItemDetail").getChild("UnitPrice")
        .getChildText("Money"));
    assertEquals("B-2", ((Element) items.get(1)).getChild("ItemID").getChildText(
        "SupplierPartID"));
    assertEquals("Delivery Charge", ((Element) items.get(2)).getChild("ItemDetail").getChildText(
        "Description"));
  }

  @Test
  public void productsOfOrderedAndOfOpenCarts() throws Exception {
    String orderedCartId = createCart();
    cartFromLink(orderedCartId).addItemToCart("A-1", 1, 12.5, "Pen");
    post(cxml("s3cret", "AN01", orderRequest(orderedCartId)));
    String openCartId = createCart();
    cartFromLink(openCartId).addItemToCart("B-2", 1, 3.2, "Ink");
    // The open cart gets an order object but is never marked ordered, so it still counts as open.
    saveObject("jdoe_Cart." + openCartId, "Classes.CXMLShoppingCartOrder", "order_nr", "PO-8");

    List<String[]> ordered = api.getProductsForUser(true);
    assertEquals(1, ordered.size());
    // Each entry is the article number and the order date as epoch milliseconds in a string.
    assertArrayEquals(new String[] {"A-1", Long.toString(OffsetDateTime.parse(
        "2026-12-17T10:00:00+01:00").toInstant().toEpochMilli())}, ordered.get(0));
    List<String[]> open = api.getProductsForUser(new User(new XWikiUser("XWiki.jdoe"), context),
        false);
    assertEquals(1, open.size());
    // An open cart's product comes with an empty date.
    assertArrayEquals(new String[] {"B-2", ""}, open.get(0));
  }

}
