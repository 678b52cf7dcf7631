package com.evvavo.cxml.commands;

import com.evvavo.cxml.AddressData;
import com.evvavo.cxml.ShoppingCart;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.plugin.charts.exceptions.MissingArgumentException;
import com.xpn.xwiki.store.XWikiStoreInterface;
import com.xpn.xwiki.user.api.XWikiUser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

public class PunchOutSetupRequestCommand extends BaseCommand {

  private static Log mLogger = LogFactory.getFactory()
      .getInstance(PunchOutSetupRequestCommand.class);

  public static final String SHOPPING_CART_ID_URL_PART = "cartId";
  private Boolean hasShipTo;
  private AddressData shipToAddress;
  private String buyerCookie;
  private XWikiStoreInterface testStorage;
  private Element punchoutResponseElement;
  private String shoppingCartId;
  private String endUserEmail;
  private String endUserName;
  private String browserFormPostURL;

  public PunchOutSetupRequestCommand(Document cxmlDocument, Element requestTypeElement) {
    super(cxmlDocument, requestTypeElement);
    this.setRequestType("PunchOutSetupRequest");
    this.punchoutResponseElement = new Element("PunchOutSetupResponse");
  }

  String getOperation() {
    return getRequestTypeElement().getAttributeValue("operation");
  }

  boolean hasShipTo() {
    if(hasShipTo == null) {
      hasShipTo = getRequestTypeElement().getChild("ShipTo") != null;
    }
    return hasShipTo;
  }

  AddressData getShipTo() {
    if(hasShipTo()) {
      shipToAddress = new AddressData(getRequestTypeElement().getChild("ShipTo").getChild("Address"));
    }
    return this.shipToAddress;
  }

  String getBuyerCookie() {
    if(buyerCookie == null) {
      buyerCookie = getRequestTypeElement().getChildText("BuyerCookie");
    }
    return buyerCookie;
  }

  @Override
  Element runCommand(XWikiContext context) throws CxmlException  {
    this.setStatusCode(STATUS_CODE_BAD_REQUEST);
    this.setStatusMessage("Bad Request");
    try {
      // The operation determines what kind of action is taken EX; edit.
      executeOperation(context);
      // Build the response to this command
      buildPunchOutResponse(context);
    } catch (NotImplementedException e) {
      this.setStatusMessage(
          "Operation: " + getOperation() + " not yet supported.");
    }
    return this.punchoutResponseElement;
  }

  void executeOperation(XWikiContext context) throws CxmlException {
    // Execute the operation
    if("create".equals(getOperation())) {
      executeCreateOperation(context);
    } else if("edit".equals(getOperation())) {
      executeEditOrInspectOperation(context, "edit");
    } else if("inspect".equals(getOperation())) {
      executeEditOrInspectOperation(context, "inspect");
    } else {
      throw new NotImplementedException();
    }
  }

  void buildPunchOutResponse(XWikiContext context) {
    // Build the response to this command
    if(isAuthorized(context)) {
      this.punchoutResponseElement = this.punchoutResponseElement.addContent(
              new Element("StartPage").addContent(new Element("URL").addContent(
                      getLoginURL(context))));
    }
  }

  /**
   * getLoginURL returns the formated url for the users login page.
   * @param context
   * @return
   */
  String getLoginURL(XWikiContext context) {
    String startPageURL = "N/A";
    String username = getHeaderData().getUser(context).getUser();
    if((context != null) && (username != null) &&
          !"".equals(getShoppingCartId(context))) {
      if(username.indexOf('.') < 0) {
        username = "XWiki." + username;
      }
      URL requestURL = context.getURL();
      // If the user is successfully logged-in, they are directed back to their
      // profile page with the shopping cart ID as a parameter.
      String urlStart = requestURL.getProtocol() + "://" +
      requestURL.getHost() + "/Tools/ToTop?toTopURL=";
      startPageURL = "/xwiki/bin/loginsubmit/XWiki/XWikiLogin?j_username=" +
        URLEncoder.encode(username, StandardCharsets.UTF_8) + "&j_password=" +
        URLEncoder.encode(getHeaderData().getPassword(context), StandardCharsets.UTF_8) +
        "&j_rememberme=true&xredirect=/" + username.split("\\.")[1] +
        "?" + PunchOutSetupRequestCommand.SHOPPING_CART_ID_URL_PART +
        "=" + getShoppingCartId(context);

      //Need to encode the url here
        try {
          startPageURL = urlStart + URLEncoder.encode(startPageURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          mLogger.error(e);
          startPageURL = "N/A";
        }
        setStatusCode(STATUS_CODE_OK);
        setStatusMessage("success");
    } else {
      
      mLogger.debug("PunchOutSetupRequest.getLoginURL: Internal Server Error : " 
          + context + " ; " + username + " ; " + getShoppingCartId(context));
      
      setStatusCode(STATUS_CODE_INTERNAL_ERROR);
      setStatusMessage("Internal Server Error");
    }
    return startPageURL;
  }

  /**
   * executeCreateOperation creates the initial shopping cart doc. This
   * method uses the command request information in combination with the header
   * information to create a shopping cart document.
   * @param context
   * @return
   */
  XWikiDocument executeCreateOperation(XWikiContext context) throws CxmlException {
    XWikiDocument shoppingCart = null;
    try {
      shoppingCart = this.getDocument(getShoppingCartFullName(context,
          getShoppingCartId(context)), context);
      this.addCustomerInformationToCart(context, shoppingCart);
      getStoreFromContext(context).saveXWikiDoc(shoppingCart, context);
    } catch (XWikiException e) {
      mLogger.error(e);
      throw new CxmlException("Shopping cart cannot be saved.", STATUS_CODE_INTERNAL_ERROR);
    } catch (MissingArgumentException e) {
      mLogger.error(e);
      throw new CxmlException(e.getMessage(), STATUS_CODE_INTERNAL_ERROR);
    }
    return shoppingCart;
  }

  /**
   * executeEditOrInspectOperation edits the shopping cart document whose id is
   * passed to the supplier. This method uses the command request information
   * in combination with the header information to edit a shopping cart document.
   * @param XWikiContext context
   * @param String cxmlOperation
   * @return XWikiDocument
   */
  XWikiDocument executeEditOrInspectOperation(XWikiContext context, 
      String cxmlOperation) throws CxmlException {
    XWikiDocument shoppingCart = null;
    try {
      shoppingCart = this.getDocument(
          getShoppingCartFullName(context, getShoppingCartId(context)), context);
      BaseObject shoppingCartObj = shoppingCart.getObject(
          "Classes.CXMLShoppingCart");
      if(shoppingCartObj != null) {
        this.updateCustomerInformationOnCart(context, shoppingCartObj, 
            cxmlOperation);
        getStoreFromContext(context).saveXWikiDoc(shoppingCart, context);
      }
    } catch (XWikiException e) {
      mLogger.error(e);
      throw new CxmlException("Shopping cart cannot be saved.", STATUS_CODE_INTERNAL_ERROR);
    } catch (MissingArgumentException e) {
      mLogger.error(e);
      throw new CxmlException(e.getMessage(), STATUS_CODE_INTERNAL_ERROR);
    }
    return shoppingCart;
  }

  /**
   * Updates the customer information that was passed in on the request.
   * @param context
   * @param shoppingCartObj
   * @param operation
   */
  private void updateCustomerInformationOnCart(XWikiContext context,
      BaseObject shoppingCartObj, String operation) {
    shoppingCartObj.set("buyerCookie", this.getBuyerCookie(), context);
    shoppingCartObj.set("browserFormPostURL",
        this.getBrowserFormPostURL(), context);
    shoppingCartObj.set("operation", operation, context);
  }

  /**
   * Adds the customer information that was passed in on the request.
   * @param context
   * @param shoppingCart
   * @throws XWikiException
   */
  private void addCustomerInformationToCart(XWikiContext context,
      XWikiDocument shoppingCart) throws XWikiException {
    if(context.getWiki() != null) {
      BaseObject shoppingCartObj = shoppingCart.newObject(
        "Classes.CXMLShoppingCart", context);
      shoppingCartObj.set("endUserName", this.getEndUserName(), context);
      shoppingCartObj.set("endUserEmail", this.getEndUserEmail(), context);
      updateCustomerInformationOnCart(context, shoppingCartObj, "edit");
    }
  }

  /**
   * getBrowserFormPostURL returns the url of the customer where the shopping
   * cart is supposed to be returned back to.
   * @return
   */
  private String getBrowserFormPostURL() {
    if((browserFormPostURL == null) &&
        (getRequestTypeElement().getChild("BrowserFormPost") != null)) {
      browserFormPostURL = getRequestTypeElement().getChild(
          "BrowserFormPost").getChildText("URL");
    }
    return browserFormPostURL;
  }

  /**
   * getEndUserEmail returns the email address of the customer who initiated
   * this shopping cart.
   * @return
   */
  String getEndUserEmail() {
    if((endUserEmail == null) && 
        (getRequestTypeElement().getChild("Contact") != null)) {
      endUserEmail = getRequestTypeElement().getChild(
        "Contact").getChildText("Email");
    }
    return endUserEmail;
  }

  /**
   * getEndUserName returns the name of the customer who initiated this shopping
   * cart.
   * @return
   */
  String getEndUserName() {
    if((endUserName == null) && 
        (getRequestTypeElement().getChild("Contact") != null)) {
      endUserName = getRequestTypeElement().getChild(
        "Contact").getChildText("Name");
    }
    return endUserName;
  }

  /**
   * getShoppingCartFullName returns the shopping carts name and location.
   * @param context
   * @param shoppingCartId
   * @return
   * @throws MissingArgumentException
   */
  String getShoppingCartFullName(XWikiContext context, String shoppingCartId)
  throws MissingArgumentException {
    XWikiUser xwikiUser = getHeaderData().getUser(context);
    if(xwikiUser != null) {
      return ShoppingCart.constructFullName(shoppingCartId, xwikiUser);
    }
    throw new MissingArgumentException("Could not find a xwiki user.");
  }

  /**
   * getStoreFromContext returns the store from the teststorage if available.
   * Otherwise it returns the context wiki store.
   * @param context
   * @return
   */
  private XWikiStoreInterface getStoreFromContext(XWikiContext context) {
    if(this.testStorage != null) {
      return this.testStorage;
    }
    return context.getWiki().getStore();
  }

  /**
   * Only for testing purposes: The xwiki store needs to be set here, if the 
   * object is created outside of xwiki during testing.
   * @param testStorage
   */
  void setTestStorage(XWikiStoreInterface testStorage) {
    this.testStorage = testStorage;
  }

  /**
   * Returns the document for the passed fullname. If there is no xwiki
   * object in the context a empty doc is generated and returned.
   * @param docFullname
   * @param context
   * @return
   * @throws XWikiException
   */
  private XWikiDocument getDocument(String docFullname, XWikiContext context)
  throws XWikiException {
    XWiki wiki = context.getWiki();
    if(wiki != null) {
      return wiki.getDocument(docFullname, context);
    }
    return new XWikiDocument();
  }

  Element getPunchoutResponseElement() {
    return this.punchoutResponseElement;
  }
  
  String getShoppingCartId(XWikiContext context) {
    if(this.shoppingCartId == null) {
      if(this.getOperation().equals("create")) {
        this.shoppingCartId = ShoppingCart.createNewShoppingCartId(
            getPayloadId(), context);
      } else {
        shoppingCartId = this.getSupplierPartAuxiliaryID().split("-")[0];
      }      
    }
    return this.shoppingCartId;
  }

  String getSupplierPartAuxiliaryID () {
    String supPartId = "";
    if(getRequestTypeElement() != null) {
      Element itemIDelement = getItemIDelement();
      if(itemIDelement != null) {
        supPartId = getSupplierPartAuxilaryIdFromItemIdElement(
          itemIDelement.getChild("ItemID"));
      }
    }
    return supPartId;
  }

  private Element getItemIDelement() {
    Element selectedItemElement = getRequestTypeElement().getChild(
        "SelectedItem");
    if(selectedItemElement == null) {
      selectedItemElement = getRequestTypeElement().getChild("ItemOut");
    }
    return selectedItemElement;
  }

  private String getSupplierPartAuxilaryIdFromItemIdElement(
      Element itemIDelement) {
    String supPartId = "";
    if((itemIDelement != null) &&
        (itemIDelement.getChild("SupplierPartAuxiliaryID") != null)) {
      supPartId = itemIDelement.getChildText("SupplierPartAuxiliaryID");
    }
    return supPartId;
  }
}
