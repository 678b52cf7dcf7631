package com.evvavo.cxml.api;

import com.evvavo.cxml.ShoppingCart;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates an Api wrapper around a ShoppingCart object.
 */
public class ShoppingCartApi extends Api {

    private static Log mLogger = LogFactory.getFactory().getInstance(
            ShoppingCartApi.class);

    /**
     * The ShoppingCart object wrapped by this Api.
     */
    private ShoppingCart shoppingCart;

    /**
     * Registry of Api objects per ShoppingCart.
     */
    private static HashMap<ShoppingCart, ShoppingCartApi> shoppingCartApiRegistry = new HashMap<ShoppingCart, ShoppingCartApi>();

    private ShoppingCartApi(ShoppingCart shoppingCart, XWikiContext context) {
        super(context);
        this.shoppingCart = shoppingCart;
    }

    /**
     * Swaps in a new empty map instead of clearing the old one, so every later lookup starts from
     * an empty registry.
     */
    public static void internal_clearShoppingCartApiRegistry() {
        shoppingCartApiRegistry = new HashMap<ShoppingCart, ShoppingCartApi>();

    }

    /**
     * A null cart never gets a wrapper; it returns whatever the registry holds under the null key.
     * A registered cart returns its stored wrapper, bound to the context it was created with,
     * whatever context is passed here.
     */
    public static ShoppingCartApi getAPIObject(ShoppingCart shoppingCart,
            XWikiContext context) {
        if ((!shoppingCartApiRegistry.containsKey(shoppingCart))
                && (shoppingCart != null)) {
            return new ShoppingCartApi(shoppingCart, context);
        }
        return shoppingCartApiRegistry.get(shoppingCart);
    }

    public String getShoppingCartId() {
        return shoppingCart.getShoppingCartId();
    }

    /** @return null if we have no edit access to the cart */
    public String getFullName() {
        // Access is checked against the name the cart reports. A failed check is logged and also
        // answers null, so callers cannot tell an error from missing rights.
        String cartFullName = shoppingCart.getFullName(context);
        try {
            if (!hasAccessLevel("edit", cartFullName)) {
                return null;
            }
        } catch (XWikiException except) {
            mLogger.error(except);
            return null;
        }
        return cartFullName;
    }

    public Document getDocument() throws XWikiException {
        XWikiDocument cartDoc = shoppingCart.getDocument(context);
        // Programming rights let a caller in without edit rights. A cart with no document yields
        // null rather than an exception.
        if ((cartDoc == null)
                || (!hasAccessLevel("edit", cartDoc.getFullName())
                && !hasProgrammingRights())) {
            return null;
        }
        return new Document(cartDoc, context);
    }

    /**
     * 
     * @return List of item objects wrapped as Api objects
     */
    public List<com.xpn.xwiki.api.Object> getItems() throws XWikiException {
        Vector<com.xpn.xwiki.api.Object> result = new Vector<com.xpn.xwiki.api.Object>();
        List<BaseObject> objects = shoppingCart.getItems(context);
        // Null lists and null entries are skipped, so the result is never null but may be empty.
        if (objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                BaseObject bobj = objects.get(i);
                if (bobj != null) {
                    result.add(bobj.newObjectApi(bobj, getXWikiContext()));
                }
            }
        }
        return result;
    }

    /**
     * Add an item to the shopping cart.
     * 
     * @param artikelId
     *                article number
     * @param amount
     *                number of items
     * @param price
     *                price of the item
     * @param description
     *                additional article description
     * @throws XWikiException
     */
    public void addItemToCart(String artikelId, int amount, double price,
            String description) throws XWikiException {
        shoppingCart.addItemToCart(artikelId, amount, price, description,
                context);
    }

    /**
     * Sets the number for an existing item.
     * 
     * @param artikelId
     * @param amount
     * @throws XWikiException
     */
    public void setNumberForItem(String artikelId, int amount)
            throws XWikiException {
        shoppingCart.setNumberForItem(artikelId, amount, context);
    }

    /**
     * The total price of all items in the shopping cart
     * 
     * @throws XWikiException
     */
    public float getTotalPrice() throws XWikiException {
        return shoppingCart.getTotalPrice(context);
    }

    /**
     * Number of items in the shopping cart
     * 
     * @throws XWikiException
     */
    public int countItems() throws XWikiException {
        return shoppingCart.countItems(context);
    }

    /**
     * Checks the shopping cart out to the procurement application.
     * 
     * @throws IOException
     */
    public String checkoutToProcurementApp() throws IOException {
        return shoppingCart.checkoutToProcurementApp(context);
    }

    /**
     * Returns the operation of the shopping cart.
     */
    public String getOperation() {
        return shoppingCart.getOperation(context);
    }

    public Boolean isOrdered() {
        return shoppingCart.isOrdered(context);
    }

    public Boolean isExpress() {
        return shoppingCart.isExpress(context);
    }

    /**
     * @return true, if the shopping cart is in edit operation.
     */
    public Boolean isEditable() {
        return shoppingCart.isEditOperation(context);
    }

    public com.xpn.xwiki.api.Object getShippingAddress() {
        BaseObject bobj = shoppingCart.getShippingAddress(context);
        if (bobj != null) {
            return bobj.newObjectApi(bobj, getXWikiContext());
        } else {
            return null;
        }
    }

    public com.xpn.xwiki.api.Object getBillingAddress() {
        BaseObject bobj = shoppingCart.getBillingAddress(context);
        if (bobj != null) {
            return bobj.newObjectApi(bobj, getXWikiContext());
        } else {
            return null;
        }
    }

    /**
     * sets the cart to status ordered without deleting the cookie
     * 
     * @throws XWikiException
     */
    public void markCartOrdered() throws XWikiException {
        markCartOrdered(false);
    }

    public void markCartOrdered(boolean deleteCookie) {
        mLogger.debug("markCartOrdered: " + deleteCookie);
        shoppingCart.markAsOrdered(deleteCookie, context);
    }

    public String getOrderNumber() throws XWikiException {
        // Needs the cart document and its Classes.CXMLShoppingCartOrder object to exist. Only a
        // missing order_nr value is turned into an empty string. Like the getters below, it gives
        // null without edit access or programming rights.
        if (getDocument() == null) {
            return null;
        }
        String orderNr = shoppingCart.getDocument(context)
                .getObject("Classes.CXMLShoppingCartOrder").getStringValue(
                        "order_nr");
        if (orderNr == null) {
            orderNr = "";
        }
        return orderNr;
    }

    public void setShippingAddress() {
    }

    public void setBillingAddress() {
    }

    public String getCustomerOrderReference() throws XWikiException {
        String bestRefKunde = null;
        // Reads the same order_nr field as getOrderNumber but goes through getOrderObject. The
        // value is cast, not converted, so it must already be a String.
        if (getOrderObject() != null) {
            bestRefKunde = (String) getOrderObject().getProperty("order_nr")
                    .getValue();
        }
        return bestRefKunde;
    }

    public Date getCustomerBestDate() throws XWikiException {

        com.xpn.xwiki.api.Object shoppingCartOrder = getOrderObject();
        if (shoppingCartOrder == null) {
            return null;
        }
        return (Date) shoppingCartOrder.getProperty("date").getValue();

    }

    public String getOrderComment() throws XWikiException {

        com.xpn.xwiki.api.Object shoppingCartOrder = getOrderObject();
        if (shoppingCartOrder == null) {
            return null;
        }
        return (String) shoppingCartOrder.getProperty("order_comment")
                .getValue();

    }

    /*
     * returns the order object of the cart document
     */
    public com.xpn.xwiki.api.Object getOrderObject() throws XWikiException {

        // Goes through the rights check in getDocument. Without edit access or programming rights,
        // getDocument returns null and so does this, as do the getters above.
        Document cartDoc = getDocument();
        if (cartDoc == null) {
            return null;
        }
        return cartDoc.getObject("Classes.CXMLShoppingCartOrder");
    }

    public void saveProductToTemp(boolean reset) throws XWikiException {
        shoppingCart.saveProductToTemp(reset, context);
    }

    public void addProductToCart() throws XWikiException {
        shoppingCart.addProductToCart(context);
    }

    public double getTaxAmount(double aTax) throws XWikiException {
        return shoppingCart.getTaxAmount(aTax, context);
    }

    public double getPriceInclTax(double aTax) throws XWikiException {
        return shoppingCart.getPriceInclTax(aTax, context);
    }

    public Document getTempOrderDoc() throws XWikiException {
        String fn = ShoppingCart.constructOrderFullName(
                "Temporary", context.getXWikiUser());
        return context.getWiki().getDocument(fn, context).newDocument(
                context);
    }
}
