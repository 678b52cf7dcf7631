/*
 * Saves a product page P1 with a base price of 100, two configurable options and four price rules.
 * It then builds a request that names the product and values for the options and for one field
 * that is not an option. The tests check the computed price, rounding to cents and to five cents,
 * adding the configured product to a cart together with an order page that holds its options, and
 * the temporary order page that keeps an unfinished configuration.
 */
package com.evvavo.cxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvavo.cxml.api.ShoppingCartApi;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import org.junit.Before;
import org.junit.Test;

public class ProductTest extends CxmlWikiTestCase {

  @Before
  public void saveProduct() throws Exception {
    // The title is set before saveObject saves the page, and the cart item's description is
    // expected to be this title.
    wiki.getDocument("Products.P1", context).setTitle("Pen");
    saveObject("Products.P1", "Classes.ProductBaseConfigClass", "base_price", 100.0);
    saveObject("Products.P1", "Classes.ProductConfigClass", "name", "color");
    saveObject("Products.P1", "Classes.ProductConfigClass", "name", "size");
    // Rule arithmetic for red and 42: the is-red rule adds 10, the is-not-red rule does not apply,
    // and 42 is higher than 40, which adds 5.5, giving 100 + 10 + 5.5 = 115.50.
    saveObject("Products.P1", "Classes.ProductPriceConfigClass", "prod_id", "color", "operator",
        "is", "value", "red", "modification", "10");
    saveObject("Products.P1", "Classes.ProductPriceConfigClass", "prod_id", "color", "operator",
        "isNot", "value", "red", "modification", "-3");
    saveObject("Products.P1", "Classes.ProductPriceConfigClass", "prod_id", "size", "operator",
        "higher", "value", "40", "modification", "5.5");
    // Weight has a matching rule but is not a configured option, and the expected 115.50 shows
    // that its 99 is not added.
    saveObject("Products.P1", "Classes.ProductPriceConfigClass", "prod_id", "weight", "operator",
        "is", "value", "1", "modification", "99");
    // A new request keeps the parameters from any earlier request out.
    newRequest("GET", null);
    request.addParameter("articleId", "P1");
    request.addParameter("color", "red");
    request.addParameter("size", "42");
    request.addParameter("weight", "1");
  }

  @Test
  public void priceIsTheBasePriceWithTheMatchingRules() throws Exception {
    assertEquals("115.50", api.calculateProductPrice());
    request.setParameter("color", "blue");
    request.setParameter("size", "38");
    // With blue and 38 only the is-not-red rule applies: 100 - 3 = 97.00. An unknown product gives
    // 0.00.
    assertEquals("97.00", api.calculateProductPrice());
    request.setParameter("articleId", "P2");
    assertEquals("0.00", api.calculateProductPrice());
  }

  @Test
  public void pricesRoundToCentsOrFiveCents() {
    // With false the price rounds to the cent; with true it rounds to the nearest 0.05, so 12.33
    // becomes 12.35 and 12.324 becomes 12.30. The result always has two decimals.
    assertEquals("12.33", api.roundPrice(12.333, false));
    assertEquals("12.35", api.roundPrice(12.33, true));
    assertEquals("12.30", api.roundPrice(12.324, true));
    assertEquals("7.00", api.roundPrice(7, false));
  }

  @Test
  public void configuredProductGoesToTheCartWithItsOrder() throws Exception {
    // true creates a cart when the request names none.
    ShoppingCartApi cart = api.getShoppingCart(true);
    cart.addProductToCart();
    String cartName = cart.getFullName();
    BaseObject item = wiki.getDocument(cartName, context).getObject("Classes.CXMLShoppingCartItem");
    // The unit price stored on the item is the computed 115.5.
    assertEquals(115.5f, item.getFloatValue("einzPreis"), 0);
    assertEquals("Pen", item.getStringValue("bezeichnung"));
    // artikelnr holds the full name of an order page in the user's Order space, and that page
    // stores the chosen options as key and value objects.
    String orderName = item.getStringValue("artikelnr");
    assertTrue(orderName, orderName.startsWith("jdoe_Order."));
    XWikiDocument order = wiki.getDocument(orderName, context);
    assertEquals("red", order.getObject("Classes.KeyValueClass", "key", "color")
        .getStringValue("value"));
    assertEquals("42", order.getObject("Classes.KeyValueClass", "key", "size")
        .getStringValue("value"));
    // Both the order and the cart are editable by the buyer and not by another user.
    assertTrue(wiki.hasAccessLevel("edit", "XWiki.jdoe", orderName, context));
    assertTrue(wiki.hasAccessLevel("edit", "XWiki.jdoe", cartName, context));
    assertTrue(!wiki.hasAccessLevel("edit", "XWiki.other", orderName, context));
    assertTrue(!wiki.hasAccessLevel("edit", "XWiki.other", cartName, context));
  }

  @Test
  public void configurationIsKeptInTheTemporaryOrder() throws Exception {
    ShoppingCartApi cart = api.getShoppingCart(true);
    cart.saveProductToTemp(false);
    request.removeParameter("size");
    request.setParameter("color", "blue");
    // The second save runs after size is removed and color changes to blue. The page is then
    // expected to hold just one key and value object with the value blue, so the entries from the
    // first save do not remain.
    cart.saveProductToTemp(true);
    XWikiDocument temp = cart.getTempOrderDoc().getDocument();
    // The temporary order uses the fixed page name Temporary in the user's Order space.
    assertEquals("jdoe_Order.Temporary", temp.getFullName());
    assertEquals(1, temp.getObjectNumbers("Classes.KeyValueClass"));
    assertEquals("blue", temp.getStringValue("Classes.KeyValueClass", "value"));
  }

}
