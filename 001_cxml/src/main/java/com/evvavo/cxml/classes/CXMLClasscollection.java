/*
 * Ensures that four wiki class definitions exist with the fields that the shopping cart and cXML
 * order code read and write: the cart, the cart item, the cart address and the cart order.
 * runUpdate calls one updater per class in a fixed order. Each updater loads the class's document,
 * gives the class the document's name, adds every field and collects whether anything changed. It
 * then hands the document to saveIfNeeded. The shared instance has no fields, so runUpdate can be
 * called again; a second run saves only documents that still lack a field or content.
 */
package com.evvavo.cxml.classes;

import com.evvavo.cxml.IShoppingCart;
import com.evvavo.cxml.commands.OrderRequestCommand;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.classes.BaseClass;

/**
 * Creates or updates the classes of the objects that the shopping carts and cXML orders write.
 */
public class CXMLClasscollection {

  /**
   * Created eagerly when the class loads; the private constructor makes this the only instance.
   */
  private static final CXMLClasscollection instance = new CXMLClasscollection();

  private CXMLClasscollection() {}

  public static CXMLClasscollection getInstance() {
    return instance;
  }

  /**
   * The updaters run in sequence, so an XWikiException thrown by one propagates and skips the ones
   * after it; classes already saved stay saved.
   */
  public void runUpdate(XWikiContext context) throws XWikiException {
    updateShoppingCartClass(context);
    updateShoppingCartItemClass(context);
    updateShoppingCartAddressClass(context);
    updateShoppingCartOrderClass(context);
  }

  private void updateShoppingCartClass(XWikiContext context) throws XWikiException {
    XWikiDocument doc = context.getWiki().getDocument(IShoppingCart.CLASSES_CXMLSHOPPING_CART,
        context);
    BaseClass bclass = doc.getxWikiClass();
    // The class takes the same full name as the document that holds it.
    bclass.setName(IShoppingCart.CLASSES_CXMLSHOPPING_CART);
    // The compound |= always evaluates its right side, so every add call runs even after
    // needsUpdate is already true; with || the fields after the first change would never be added.
    boolean needsUpdate = bclass.addTextField("operation", "Operation", 30);
    needsUpdate |= bclass.addTextField("buyerCookie", "Buyer Cookie", 30);
    needsUpdate |= bclass.addTextField("browserFormPostURL", "Browser Form Post URL", 30);
    needsUpdate |= bclass.addTextField("endUserName", "End User Name", 30);
    needsUpdate |= bclass.addTextField("endUserEmail", "End User Email", 30);
    // Boolean fields use the yesno display type.
    needsUpdate |= bclass.addBooleanField("isOrdered", "Is Ordered", "yesno");
    needsUpdate |= bclass.addBooleanField("express", "Express", "yesno");
    saveIfNeeded(doc, needsUpdate, context);
  }

  private void updateShoppingCartItemClass(XWikiContext context) throws XWikiException {
    XWikiDocument doc = context.getWiki().getDocument(IShoppingCart.SHOPPING_CART_ITEM_CLASSNAME,
        context);
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName(IShoppingCart.SHOPPING_CART_ITEM_CLASSNAME);
    boolean needsUpdate = bclass.addTextField("artikelnr", "Artikelnr", 30);
    // The unit price is a float number field and the quantity below is an integer field, each of
    // size 10.
    needsUpdate |= bclass.addNumberField("einzPreis", "Einzelpreis", 10, "float");
    needsUpdate |= bclass.addTextField("bezeichnung", "Bezeichnung", 30);
    needsUpdate |= bclass.addNumberField("menge", "Menge", 10, "integer");
    saveIfNeeded(doc, needsUpdate, context);
  }

  private void updateShoppingCartAddressClass(XWikiContext context) throws XWikiException {
    XWikiDocument doc = context.getWiki().getDocument(
        IShoppingCart.CLASSES_CXMLSHOPPING_CART_ADDRESS, context);
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName(IShoppingCart.CLASSES_CXMLSHOPPING_CART_ADDRESS);
    boolean needsUpdate = bclass.addTextField("address_type", "Address Type", 30);
    needsUpdate |= bclass.addTextField("name", "Name", 30);
    needsUpdate |= bclass.addTextField("email", "Email", 30);
    // A text area of 40 columns by 5 rows, so an address can span several lines.
    needsUpdate |= bclass.addTextAreaField("address", "Address", 40, 5);
    needsUpdate |= bclass.addTextField("zip", "Zip", 10);
    needsUpdate |= bclass.addTextField("city", "City", 30);
    needsUpdate |= bclass.addTextField("country", "Country", 30);
    needsUpdate |= bclass.addTextField("phone", "Phone", 30);
    saveIfNeeded(doc, needsUpdate, context);
  }

  private void updateShoppingCartOrderClass(XWikiContext context) throws XWikiException {
    XWikiDocument doc = context.getWiki().getDocument(
        OrderRequestCommand.CLASSES_CXMLSHOPPING_CART_ORDER, context);
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName(OrderRequestCommand.CLASSES_CXMLSHOPPING_CART_ORDER);
    // The field names come from the order command's constants, so the class and the command that
    // fills it use the same names.
    boolean needsUpdate = bclass.addTextField(OrderRequestCommand.CXMLSHOPPING_CART_ORDER_ORDERNR,
        "Order Number", 30);
    needsUpdate |= bclass.addDateField(OrderRequestCommand.CXMLSHOPPING_CART_ORDER_DATE, "Date");
    needsUpdate |= bclass.addTextAreaField(
        OrderRequestCommand.CXMLSHOPPING_CART_ORDER_ORDER_COMMENT, "Order Comment", 40, 5);
    saveIfNeeded(doc, needsUpdate, context);
  }

  /**
   * An empty document gets a blank content; the document is saved only when something changed.
   */
  private void saveIfNeeded(XWikiDocument doc, boolean needsUpdate, XWikiContext context)
      throws XWikiException {
    // needsUpdate is a parameter copy, so forcing it to true below affects only this call.
    String content = doc.getContent();
    // A null or empty content marks a document that was never saved. Writing a single space makes
    // later runs see non-empty content, so a class with all its fields already present is not
    // saved again.
    if ((content == null) || (content.equals(""))) {
      needsUpdate = true;
      doc.setContent(" ");
    }
    if (needsUpdate) {
      context.getWiki().saveDocument(doc, context);
    }
  }

}
