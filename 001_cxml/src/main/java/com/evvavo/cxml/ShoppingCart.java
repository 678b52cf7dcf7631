/*
 * Manages shopping carts that live as wiki documents named "<user page>_Cart.<cart id>", where the
 * cart id comes from a "cartId" request parameter, a "cartId" cookie, or a freshly generated hash.
 * Static methods resolve the id, write the cookie and build instances; instance methods then work
 * through the cart document. Cart lines are Classes.CXMLShoppingCartItem objects, and a single
 * Classes.CXMLShoppingCart object holds the operation, buyer cookie, post URL and order flags.
 * Line changes are allowed only while the operation is "edit". Product configuration is stored as
 * key/value objects in "<user page>_Order" documents, and WebPreferences rights are granted in
 * both spaces. Injected storage, items, cart object and plugin take the place of wiki access when
 * set.
 */
package com.evvavo.cxml;

import com.evvavo.cxml.plugin.PunchOutPlugin;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.store.XWikiStoreInterface;
import com.xpn.xwiki.user.api.XWikiUser;
import com.xpn.xwiki.web.XWikiRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShoppingCart implements IShoppingCart {

  private static Log mLogger = LogFactory.getFactory().getInstance(ShoppingCart.class);

  /**
   * Read by getShoppingInstanceByFullName when it does not build a new instance;
   * internal_clearShoppingCartRegistry swaps in an empty map.
   */
  private static HashMap<String, ShoppingCart> shoppingCartRegistry = 
    new HashMap<String, ShoppingCart>();
  
  private String shoppingCartId;
  private XWikiUser xwikiUser;

  /**
   * Cached full document name, filled by getFullName or setShoppingCartDocName.
   */
  private String shoppingCartDocName;
  private XWikiDocument testDoc;
  /**
   * When set by injectTestItems, these items replace the document's item objects in getItems and
   * receive new items in setItem when the context has no wiki.
   */
  private ArrayList<BaseObject> injectedItems;
  private BaseObject testCartObj;

  /**
   * True when the cart was built with createIfNotExists; it lets getFullName skip the existence
   * check and lets getOperation add a cart object.
   */
  private boolean lazyCreate;
  
  /**
   * Supplies the random part that makes two carts with the same external id get different hashes.
   */
  private static Random rand = new SecureRandom();
  
  private PunchOutPlugin injectedPunchOutPlugin;

  public static void internal_clearShoppingCartRegistry() {
    shoppingCartRegistry = new HashMap<String, ShoppingCart>();
  }

  ShoppingCart(String shoppingCartId, XWikiUser xwikiUser, boolean lazyCreate
      ) {
    this.shoppingCartId = shoppingCartId;
    this.xwikiUser = xwikiUser;
    this.lazyCreate = lazyCreate;
  }

  /**
   * Hashes externalUniqueId + "/" + a random long with MD5 and hex-encodes the 16 digest bytes
   * into 32 characters. If MD5 is unavailable, the current time in milliseconds is written in base
   * 16, which is shorter and may repeat within one millisecond.
   */
  public static String createNewShoppingCartId(String externalUniqueId,
      XWikiContext context) {
    Hex hex = new Hex();
    String outStr;
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5"); 

      String inputStr = externalUniqueId + "/" + Long.toString(rand.nextLong());
      
      digest.update(inputStr.getBytes());
      outStr = new String(hex.encode(digest.digest()));
    } catch (NoSuchAlgorithmException e) {
      mLogger.error("MD5 failed. using currenTimeMillis instead.", e);
      outStr = BigInteger.valueOf(System.currentTimeMillis()).toString(16);
    }
    return outStr;
  }

  /**
   * A non-empty cartId request parameter is written back into the cookie first, so later requests
   * without the parameter still find the same cart. The id is then resolved with the parameter
   * winning over the cookie.
   */
  public static ShoppingCart extractShoppingCartFromContext(boolean createIfNotExists,
      XWikiContext context) {
    if((getRequestedShoppingCartId(context) != null) && (!"".equals(
        getRequestedShoppingCartId(context)))) {
      bindCartToCookie(getRequestedShoppingCartId(context), context);
    }
    String shoppingCartId = getShoppingCartIdFromContext(context);

    return createShoppingCart(shoppingCartId, context.getXWikiUser(),
        createIfNotExists, context);
  }
  
  private static void bindCartToCookie(String shoppingCartId, XWikiContext context) {
    Cookie cookie = setCookieValues(shoppingCartId);
    mLogger.debug("bindCartToCookie Domain: " + cookie.getDomain());
    mLogger.debug("bindCartToCookie Path: " + cookie.getPath());
    mLogger.debug("bindCartToCookie Key: " + cookie.getName());
    mLogger.debug("bindCartToCookie Value: " + cookie.getValue());
    mLogger.debug("bindCartToCookie MaxAge: " + cookie.getMaxAge());
    context.getResponse().addCookie(cookie);
  }

  /**
   * The path "/" makes the cookie visible to the whole site. No max age is set, so the servlet
   * default keeps it only for the browser session.
   */
  private static Cookie setCookieValues(String shoppingCartId) {
    Cookie cookie;
    cookie = new Cookie("cartId", shoppingCartId);
    cookie.setPath("/");
    return cookie;
  }
  
  /**
   * Deletion overwrites the cookie with the marker "_deleted" instead of expiring it;
   * getShoppingCartIdFromContext ignores that value.
   */
  private void deleteCartCookie(XWikiContext context) {
    Cookie cookie = setCookieValues("_deleted");
    mLogger.debug("deleteCartCookie Domain: " + cookie.getDomain());
    mLogger.debug("deleteCartCookie Path: " + cookie.getPath());
    mLogger.debug("bindCartToCookie Key: " + cookie.getName());
    mLogger.debug("deleteCartCookie Value: " + cookie.getValue());
    mLogger.debug("deleteCartCookie MaxAge: " + cookie.getMaxAge());
    context.getResponse().addCookie(cookie);
  }

  /**
   * A new id and cookie are created only when creation is requested and no id was found. The id is
   * then combined with the user into the document full name.
   */
  static ShoppingCart createShoppingCart(String shoppingCartId, XWikiUser wikiUser,
      boolean createIfNotExists, XWikiContext context) {
    if(createIfNotExists && (shoppingCartId == null)) {
      shoppingCartId = createNewShoppingCartId("", context);
      bindCartToCookie(shoppingCartId, context);
    }
    return getShoppingInstanceByFullName(constructFullName(shoppingCartId,
                                                           wikiUser),
                                         wikiUser, createIfNotExists, context);
  }

  /**
   * A new instance is built only if the name is not in the registry, contains a dot, and creation
   * is requested or the document exists. The id is the text between the first and second dot, e.g.
   * "U_Cart.abc" gives "abc". Otherwise the registry lookup decides, which yields null for unknown
   * names.
   */
  static ShoppingCart getShoppingInstanceByFullName(String cartFullName,
      XWikiUser wikiUser, boolean createIfNotExists, XWikiContext context) {
    if(!shoppingCartRegistry.containsKey(cartFullName)
        && (cartFullName.split("\\.").length > 1)
        && (createIfNotExists || exists(cartFullName, context))) {
      return new ShoppingCart(cartFullName.split("\\.")[1], wikiUser,
                              createIfNotExists);
    }
    return shoppingCartRegistry.get(cartFullName);
  }

  /**
   * Prefers the wiki's own existence check and otherwise asks the store with space and page split
   * from the name. A store exception is logged and counts as not existing.
   */
  private static boolean exists(String cartFullName, XWikiContext context) {
    XWiki wiki = context.getWiki();
    if(wiki != null) {
      return wiki.exists(cartFullName, context);
    } else if(getStore(context) != null) {
      String[] cartNameParts = cartFullName.split("\\.");
      try {
        return getStore(context).exists(new XWikiDocument(cartNameParts[0], cartNameParts[1]),
            context);
      } catch (XWikiException e) {
        mLogger.error(e);
      }
    }
    return false;
  }

  /**
   * Order of precedence: a non-empty request parameter, then the first "cartId" cookie whose value
   * is neither empty nor the "_deleted" marker. Returns null when neither is found.
   */
  static String getShoppingCartIdFromContext(XWikiContext context) {
    if((getRequestedShoppingCartId(context) != null) && (!"".equals(getRequestedShoppingCartId(
        context)))) {
      return getRequestedShoppingCartId(context);
    }
    Cookie[] cookies = context.getRequest().getCookies();
    if(cookies != null) {
      for(Cookie theCookie : cookies) {
        if(theCookie.getName().equals("cartId") && (!"".equals(
            theCookie.getValue())) && !"_deleted".equals(theCookie.getValue())) {
          return theCookie.getValue();
        }
      }
    }
    return null;
  }

  static String getRequestedShoppingCartId(XWikiContext context) {
    return context.getRequest().get("cartId");
  }

  public String getShoppingCartId() {
    return shoppingCartId;
  }

  /**
   * The name is computed once and cached. For carts not created lazily, a missing document resets
   * the cache to null, so the next call checks again. Without a user the result stays null.
   */
  public String getFullName(XWikiContext context) {
    if((xwikiUser != null) && (shoppingCartDocName == null)) {
      shoppingCartDocName = constructFullName(shoppingCartId, xwikiUser);
      // Unless created lazily, only return the name of an existing cart document
      if(!lazyCreate && !exists(shoppingCartDocName, context)) {
        shoppingCartDocName = null;
      }
    }
    return shoppingCartDocName;
  }

  /**
   * Uses the page part of the user's full name, e.g. user "XWiki.U" and id "abc" give
   * "U_Cart.abc". The user name must contain a dot, or indexing [1] throws.
   */
  public static String constructFullName(String shoppingCartId, XWikiUser xwikiUser) {
    return xwikiUser.getUser().split("\\.")[1] + "_Cart." +
      shoppingCartId;
  }

  public static String constructOrderFullName(String docName, XWikiUser xwikiUser) {
    return xwikiUser.getUser().split("\\.")[1] + "_Order." +
      docName;
  }
  
  public static ShoppingCart getShoppingCartByFullName(String fullName,
      boolean createIfNotExists, XWikiContext context) {
    return getShoppingInstanceByFullName(fullName,
                                         getWikiUserFromFullName(fullName),
                                         createIfNotExists, context); 
  }
  
  /**
   * Inverse of constructFullName: the text before "_Cart" becomes the page in the XWiki space, so
   * "U_Cart.abc" maps back to user "XWiki.U".
   */
  private static XWikiUser getWikiUserFromFullName(String fullName) {
    return new XWikiUser("XWiki." + fullName.split("_Cart.")[0]);
  }

  /**
   * With a wiki the document is loaded on every call, and a load error is logged and gives null.
   * Without a wiki, one in-memory document is created on first use and reused afterwards.
   */
  public XWikiDocument getDocument(XWikiContext context) {
    if(getFullName(context) != null) {
      if(context.getWiki() != null) {
        try {
          return context.getWiki().getDocument(getFullName(context), context);
        } catch (XWikiException e) {
          mLogger.error(e);
          return null;
        }
      } else {
        if(testDoc == null) {
          testDoc = new XWikiDocument();
        }
        return testDoc;
      }
    }
    return null;
  }

  public XWikiUser getXWikiUser() {
    return xwikiUser;
  }
  
  private static XWikiStoreInterface injectedStorage;
  
  public static void setTestStorage(XWikiStoreInterface storage) {
    injectedStorage = storage;
  }
  
  static XWikiStoreInterface getStore(XWikiContext context) {
    if(injectedStorage != null) {
      return injectedStorage;
    }
    return context.getWiki().getStore();
  }

  /**
   * Injected items take precedence over the document. Otherwise only BaseObject entries of the
   * item class are copied into a new list. The result is the immutable empty list when there is
   * neither a document nor injected items.
   */
  public List<BaseObject> getItems(XWikiContext context) throws XWikiException {
    List<BaseObject> resultList = Collections.emptyList();
    if((injectedItems == null) && (getDocument(context) != null)) {
      resultList = new ArrayList<BaseObject>();
      Vector cartItems = getDocument(context).getObjects(
          ShoppingCart.getSHOPPING_CART_ITEM_CLASSNAME());
      if(cartItems != null) {
        for(Object objectItem : cartItems) {
          if(objectItem instanceof BaseObject) {
            resultList.add((BaseObject)objectItem);
          }
        }
      }
    } else if(injectedItems != null) {
      resultList = injectedItems;
    }
    return resultList;
  }

  void setShoppingCartDocName(String shoppingCartDocName) {
    this.shoppingCartDocName = shoppingCartDocName;
  }

  public void addItemToCart(String artikelId, int amount, double price, String description,
      XWikiContext context) throws XWikiException {
    setItem(artikelId, amount, price, description, false, context);
  }

  public void setNumberForItem(String artikelId, int amount, XWikiContext context) throws XWikiException {
    setItem(artikelId, amount, 0d, "", true, context);
  }

  /**
   * Runs only in edit mode, and isEditOperation may itself add a cart object for lazy carts. When
   * adding (absAmount false), a missing line is created with price and description, minus control
   * characters, and the amount is added to "menge": 2 plus 3 gives 5. When setting (absAmount
   * true), only an existing line is changed, e.g. to 3, and an unknown article is ignored. Each
   * change saves the whole document. Without a wiki, items must have been injected first.
   */
  private void setItem(String artikelId, int amount, double price, String description, 
      boolean absAmount, XWikiContext context) throws XWikiException {
    if(isEditOperation(context)) {
      BaseObject shoppingCartObj = getDocument(context).getObject(
          ShoppingCart.getSHOPPING_CART_ITEM_CLASSNAME(), "artikelnr", artikelId);
      if(!absAmount && (shoppingCartObj == null)) {
        if(context.getWiki() != null) {
          shoppingCartObj = getDocument(context).newObject(
              ShoppingCart.getSHOPPING_CART_ITEM_CLASSNAME(), context);
        } else {
          shoppingCartObj = new BaseObject();
          injectedItems.add(shoppingCartObj);
        }
        shoppingCartObj.setStringValue("artikelnr", artikelId);
        shoppingCartObj.setFloatValue("einzPreis", (float)price);
        shoppingCartObj.setStringValue("bezeichnung", description.replaceAll("\\p{Cntrl}", ""));
      }
      if(shoppingCartObj != null) {
        if(!absAmount) {
          shoppingCartObj.setIntValue("menge", shoppingCartObj.getIntValue("menge")
              + amount);
        } else {
          shoppingCartObj.setIntValue("menge", amount);
        }
        getStore(context).saveXWikiDoc(getDocument(context), context);
      }
    }
  }

  void injectTestItems(ArrayList<BaseObject> itemList) {
    injectedItems = itemList;
  }

  /**
   * Sums price times quantity in float and rounds to cents. For example, 3 × 1.10 plus 1 × 0.333
   * is 3.633, which becomes round(363.3)=363, giving 3.63.
   */
  public float getTotalPrice(XWikiContext context) throws XWikiException {
    float totalPrice = 0;
    for (BaseObject theItem : getItems(context)) {
      totalPrice += theItem.getFloatValue("einzPreis")*theItem.getIntValue(
          "menge");
    }
    return (float)((float)Math.round(totalPrice * 100.0f)/100.0);
  }

  /**
   * Counts units summed over all lines, not the number of distinct lines.
   */
  public int countItems(XWikiContext context) throws XWikiException {
    int countItems = 0;
    for (BaseObject theItem : getItems(context)) {
      countItems += theItem.getIntValue("menge");
    }
    return countItems;
  }

  public String checkoutToProcurementApp(XWikiContext context) throws IOException {
    return new RequestHandler().getFormEncodedMessage(this, context);
  }

  /**
   * Returns "" rather than null when the cart has no cart object.
   */
  private String getShoppingCartDataField(XWikiContext context, String fieldname) {
    BaseObject shoppingCartObj = getShoppingCartObject(context);
    if(shoppingCartObj != null) {
      return shoppingCartObj.getStringValue(fieldname);
    }
    return "";
  }

  /**
   * Falls back to the object given to setTestCartObj, which is null unless set. A null document
   * here throws.
   */
  BaseObject getShoppingCartObject(XWikiContext context) {
    BaseObject cartObj = getDocument(context).getObject("Classes.CXMLShoppingCart");
    if(cartObj == null) {
      cartObj = testCartObj;
    }
    return cartObj;
  }

  public String getBrowserFormPostURL(XWikiContext context) {
    return getShoppingCartDataField(context, "browserFormPostURL");
  }

  public String getBuyerCookie(XWikiContext context) {
    return getShoppingCartDataField(context, "buyerCookie");
  }

  /**
   * For a lazily created cart without a cart object, an object with operation "edit" is added to
   * the document in memory without saving it. This is what makes newly created carts editable. A
   * creation error is only logged, and the field read then returns "".
   */
  public String getOperation(XWikiContext context) {
    if(lazyCreate && (getShoppingCartObject(context) == null)) {
      try {
        BaseObject newCartObj = getDocument(context).newObject("Classes.CXMLShoppingCart", context);
        newCartObj.setStringValue("operation", "edit");
      } catch (XWikiException e) {
        mLogger.error(e);
      }
    }
    return getShoppingCartDataField(context, "operation");
  }

  /**
   * The flag is stored as an int; only the value 1 counts as true.
   */
  public boolean isOrdered(XWikiContext context) {
    BaseObject shoppingCartObj = getShoppingCartObject(context);
    if(shoppingCartObj != null) {
      return shoppingCartObj.getIntValue("isOrdered") == 1;
    }
    return false;
  }

  /**
   * Same int-flag convention as isOrdered.
   */
  public boolean isExpress(XWikiContext context) {
    BaseObject shoppingCartObj = getShoppingCartObject(context);
    if(shoppingCartObj != null) {
      return shoppingCartObj.getIntValue("express") == 1;
    }
    return false;
  }

  public boolean isEditOperation(XWikiContext context) {
    return "edit".equals(getOperation(context));
  }

  void setTestCartObj(BaseObject testCartObj) {
    this.testCartObj = testCartObj;
  }

  public BaseObject getShippingAddress(XWikiContext context) {
    return getAddressOfType("Shipping", context);
  }

  /**
   * Returns the first address object whose address_type matches, or null.
   */
  BaseObject getAddressOfType(String adrType, XWikiContext context) {
    return getDocument(context).getObject(
        "Classes.CXMLShoppingCartAddress", "address_type", adrType);
  }

  public BaseObject getBillingAddress(XWikiContext context) {
    return getAddressOfType("Billing", context);
  }

  public static String getSHOPPING_CART_ITEM_CLASSNAME() {
    return "Classes.CXMLShoppingCartItem";
  }

  /**
   * Setting isOrdered and clearing the operation ends edit mode, so setItem stops changing this
   * cart. A failed save is only logged. The cookie is replaced whether or not the save succeeded.
   */
  public void markAsOrdered(boolean deleteCookie, XWikiContext context) {
    BaseObject shoppingCart = getShoppingCartObject(context);
    if(shoppingCart != null) {
      shoppingCart.setIntValue("isOrdered", 1);
      shoppingCart.setStringValue("operation", "");
      try {
        getStore(context).saveXWikiDoc(getDocument(context), context);
      } catch (XWikiException e) {
        mLogger.error("setting shopping Cart to isOrdered failed! cartid=" +
            getShoppingCartId(), e);
      }
    }
    
    mLogger.debug("delete cart " + getShoppingCartId() + " cookie?: " + deleteCookie);
    if(deleteCookie) {      
      deleteCartCookie(context);
    }
  }

  /**
   * save product for any reason to the order with the name 'Temporary' 
   * @param reset true deletes the previously saved information
   */
  public void saveProductToTemp(boolean reset, XWikiContext context) throws XWikiException {
    // Does nothing when articleId is missing or blank.
    XWikiRequest req = context.getRequest();
    if (req.get("articleId") != null && !"".equals(req.get("articleId").trim()) ) {
      // Each user has one fixed "Temporary" order document, so repeated calls keep overwriting the
      // same key/value objects unless reset clears them first.
      XWikiDocument order = context.getWiki().getDocument(constructOrderFullName(
          "Temporary", context.getXWikiUser()), context);
      XWikiDocument productDoc = context.getWiki().getDocument("Products." + req.get(
          "articleId").trim(), context);
      if (reset) {
        order.removeObjects("Classes.KeyValueClass");
      }
  
      populateAndSaveOrder(order, productDoc, req, context);
      setCartAndOrderSpaceGlobalRights(context);
    }
  }

  public void addProductToCart(XWikiContext context) throws XWikiException {
    XWikiRequest req = context.getRequest();
    if (req.get("articleId") != null && !"".equals(req.get("articleId").trim()) ) {
      XWikiDocument order = null;
      String productId = null;
      // Generates ids until the loaded document is new, so an existing order document is never
      // reused.
      while ((order == null) || (!order.isNew())) {
        productId = ShoppingCart.constructOrderFullName(ShoppingCart        
            .createNewShoppingCartId(Long.toString((new Date()).getTime()), context),
            context.getXWikiUser());
        order = context.getWiki().getDocument(productId, context);      
      }
      XWikiDocument productDoc = context.getWiki().getDocument("Products." + req.get(
          "articleId").trim(), context);
      populateAndSaveOrder(order, productDoc, req, context);
      // The price is computed by the plugin from the full request parameter map.
      double price = getPunchOutPlugin(context).calculateProductPrice(
          context.getRequest().getParameterMap(), context);
      // The order document's full name serves as the article number, so each configured product
      // becomes its own cart line with quantity 1 and the product's translated title.
      addItemToCart(productId, 1, price, 
          productDoc.getTranslatedDocument(context).getTitle(), context);
      setCartAndOrderSpaceGlobalRights(context);
    }
  }
  
  /**
   * Grants rights on the WebPreferences document of both the user's order space and cart space.
   */
  void setCartAndOrderSpaceGlobalRights(XWikiContext context) throws XWikiException {
    //Make sure the new folders can be edited
    String orderPrefN = ShoppingCart.constructOrderFullName("WebPreferences",
        context.getXWikiUser());
    XWikiDocument newOrderPrefDoc = context.getWiki().getDocument(orderPrefN, context);
    setGlobalRights(newOrderPrefDoc, context);

    String cartPrefN = ShoppingCart.constructFullName("WebPreferences",
        context.getXWikiUser());
    XWikiDocument newCartPrefDoc = context.getWiki().getDocument(cartPrefN, context);
    setGlobalRights(newCartPrefDoc, context);
  }
  
  /**
   * Acts only when no global rights object already names the current user; an existing one is left
   * unchanged. Otherwise it grants view, edit and delete to that user plus the two listed groups,
   * and saves.
   */
  void setGlobalRights(XWikiDocument doc, XWikiContext context) throws XWikiException {
    BaseObject rightObj = doc.getObject("XWiki.XWikiGlobalRights",
        "users", context.getUser(), false);
    if (rightObj == null) {
      rightObj = doc.newObject("XWiki.XWikiGlobalRights", context);
      rightObj.setIntValue("allow", 1);
      rightObj.setStringValue("levels", "view,edit,delete");
      rightObj.setStringValue("groups", "ContentEditorsGroup,XWikiAdminGroup");
      rightObj.setStringValue("users", context.getUser());
      context.getWiki().saveDocument(doc, context);
    }
  }
  
  /**
   * Each product config object names a request parameter. Present parameters create or update a
   * key/value object with that key, while absent ones leave earlier values in place. The order is
   * saved even when nothing changed.
   */
  void populateAndSaveOrder(XWikiDocument order, XWikiDocument productDoc,
      XWikiRequest req, XWikiContext context) throws XWikiException {
    List<BaseObject> configObjects = productDoc.getObjects("Classes.ProductConfigClass");
    if (configObjects != null) {
      for (BaseObject configObj : configObjects) {
        if (configObj != null) {
          String fieldname = configObj.getStringValue("name");
          String value = req.get(fieldname);
          if (value != null) {
            BaseObject confObj = order.getObject("Classes.KeyValueClass", "key",
                fieldname, false);
            if (confObj == null) {
              confObj = order.newObject("Classes.KeyValueClass", context);
            }
            confObj.setStringValue("key", fieldname);
            confObj.setStringValue("value", value);
          }
        }
      }
    }
    context.getWiki().saveDocument(order, context);
  }
  
  /**
   * An injected plugin wins; otherwise the wiki plugin registered as "celementscxml" is used.
   */
  PunchOutPlugin getPunchOutPlugin(XWikiContext context) {
    if (injectedPunchOutPlugin != null) {
      return injectedPunchOutPlugin;
    }
    return (PunchOutPlugin) context.getWiki().getPlugin("celementscxml", context);
  }
  
  void injectPunchOutPlugin(PunchOutPlugin plugin) {
    injectedPunchOutPlugin = plugin;
  }
  
  /**
   * The tax is a fraction applied to the rounded total, e.g. 0.19 on 100.00 gives 19.0; this
   * result itself is not rounded.
   */
  public double getTaxAmount(double tax, XWikiContext context) throws XWikiException {
    return (getTotalPrice(context) * tax);
  }
  
  /**
   * Uses the same fraction as getTaxAmount: 0.19 on 100.00 gives 119.0.
   */
  public double getPriceInclTax(double tax, XWikiContext context) throws XWikiException {
    return (getTotalPrice(context) * (1.0 + tax));
  }
  
}
