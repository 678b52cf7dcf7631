/*
 * Contract for a shopping cart stored as objects in a wiki document, with one cart object, item
 * objects and an address object, whose class names are given here. Most methods take the
 * XWikiContext so that they can reach that document.
 */
package com.evvavo.cxml;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

public interface IShoppingCart {

  /**
   * Class names of the wiki objects for the cart's address, the cart itself and each cart item.
   */
  public static final String CLASSES_CXMLSHOPPING_CART_ADDRESS = "Classes.CXMLShoppingCartAddress";

  public static final String CLASSES_CXMLSHOPPING_CART = "Classes.CXMLShoppingCart";

  public static final String SHOPPING_CART_ITEM_CLASSNAME = "Classes.CXMLShoppingCartItem";

  /**
   * @return The XWiki Document in which the ShoppingCart is stored.
   */
  public XWikiDocument getDocument(XWikiContext context);

  /**
   * @return a list with all objects of products cart items.
   */
  public List<BaseObject> getItems(XWikiContext context) throws XWikiException;

  /**
   * Adds an item by article number, with the quantity, unit price and product name.
   */
  public void addItemToCart(String artNr, int quantity, double price, String productName,
      XWikiContext context) throws XWikiException;

  public void addProductToCart(XWikiContext context) throws XWikiException;

  public void setNumberForItem(String artNr, int number, XWikiContext context)
      throws XWikiException;

  public float getTotalPrice(XWikiContext context) throws XWikiException;

  public int countItems(XWikiContext context) throws XWikiException;

  /**
   * RequestHandler.getFormEncodedMessage uses this, HTML-escaped, as the action of the checkout
   * form it submits automatically.
   */
  public String getBrowserFormPostURL(XWikiContext context);

  public String getBuyerCookie(XWikiContext context);

  public String getShoppingCartId();

  public String getOperation(XWikiContext context);

  public boolean isOrdered(XWikiContext context);

  public boolean isEditOperation(XWikiContext context);

  public boolean isExpress(XWikiContext context);

}
