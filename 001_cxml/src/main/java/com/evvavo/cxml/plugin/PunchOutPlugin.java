package com.evvavo.cxml.plugin;

import com.evvavo.cxml.CurrencyFormatter;
import com.evvavo.cxml.RequestHandler;
import com.evvavo.cxml.ShoppingCart;
import com.evvavo.cxml.api.ShoppingCartApi;
import com.evvavo.cxml.classes.CXMLClasscollection;
import com.evvavo.cxml.priceoperations.EqualsOperator;
import com.evvavo.cxml.priceoperations.HigherNumberOperator;
import com.evvavo.cxml.priceoperations.HigherStringOperator;
import com.evvavo.cxml.priceoperations.LowerNumberOperator;
import com.evvavo.cxml.priceoperations.LowerStringOperator;
import com.evvavo.cxml.priceoperations.NotEqualsOperator;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.objects.classes.BaseClass;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;
import com.xpn.xwiki.plugin.XWikiPluginInterface;
import com.xpn.xwiki.user.api.XWikiUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PunchOutPlugin extends XWikiDefaultPlugin {

  private static Log mLogger = LogFactory.getFactory().getInstance(
      PunchOutPlugin.class);

  private static final RequestHandler cxmlHandler = new RequestHandler();

  public PunchOutPlugin(String name, String className, XWikiContext context) {
    super(name, className, context);
    this.init(context);
  }

  public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context) {
    return new PunchOutPluginApi((PunchOutPlugin) plugin, context);
  }

  public String getName() {
    mLogger.debug("Entered method getName");
    return "celementscxml";
  }

  public void flushCache() {
    mLogger.debug("Entered method flushCache");
    ShoppingCart.internal_clearShoppingCartRegistry();
    ShoppingCartApi.internal_clearShoppingCartApiRegistry();
  }

  public void flushCache(XWikiContext context) {
    mLogger.debug("Entered method flushCache with context");
    ShoppingCart.internal_clearShoppingCartRegistry();
    ShoppingCartApi.internal_clearShoppingCartApiRegistry();
  }

  /**
   * getAribaPreferencesClass retrieves the AribaPreferences class from the
   * Evvavo.AribaPreferences document.
   *
   * @param context
   * @return
   */
  protected BaseClass getAribaPreferencesClass(XWikiContext context)
      throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;

    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Evvavo.AribaPreferences", context);
    } catch (Exception e) {
      doc = new XWikiDocument();
      doc.setSpace("Evvavo");
      doc.setName("AribaPreferences");
      needsUpdate = true;
    }

    // We check if the document needs to be updated
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Evvavo.AribaPreferences");
    needsUpdate |= bclass.addTextField("asn_shared_secret", "ASN Shared Secret", 30);

    String content = doc.getContent();
    if ((content == null) || (content.equals(""))) {
      needsUpdate = true;
      doc.setContent(" ");
    }
    if (needsUpdate) {
      xwiki.saveDocument(doc, context);
    }

    return bclass;
  }

  @Override
  public void init(XWikiContext context) {
    super.init(context);
  }

  @Override
  public void virtualInit(XWikiContext context) {
    try {
      CXMLClasscollection.getInstance().runUpdate(context);
      getAribaPreferencesClass(context);
    } catch (Exception e) {
      mLogger.error(e);
    }
    super.virtualInit(context);
  }

  /**
   * handle_cXML_Request sends the current cXML request to the cxmlHandler where
   * it will be processed.
   */
  public String handle_cXML_Request(XWikiContext context) {
    return cxmlHandler.processRequest(context);
  }

  /**
   * getShoppingCart returns a shoppingcart for the current context request. If
   * there is currently no cart associated to the context request this will
   * create a guest shoppingcart.
   *
   * @param context
   * @return
   */
  public ShoppingCart getShoppingCart(boolean createIfNotExists,
      XWikiContext context) {
    return ShoppingCart.extractShoppingCartFromContext(createIfNotExists,
        context);
  }

  public CurrencyFormatter getCurrencyFormatter(String language, String country) {
    return CurrencyFormatter.getInstance(language, country);
  }

  /**
   * getShoppingCart gets the shopping cart for the fullName provided.
   *
   * @param fullName
   * @param context
   * @return
   */
  public ShoppingCart getShoppingCart(String fullName,
      boolean createIfNotExists, XWikiContext context) {
    return ShoppingCart.getShoppingCartByFullName(fullName, createIfNotExists,
        context);
  }

  /**
   * getProductsForUser returns the article id and order date of every product
   * in the user's carts.
   *
   * @param user
   * @param history
   * @param context
   * @return
   */
  public List<String[]> getProductsForUser(XWikiUser user,
      boolean history, XWikiContext context) throws XWikiException {
    List<String[]> productList = new ArrayList<String[]>();
    List<ShoppingCart> carts = getCartsForUser(user, history, context);

    for(ShoppingCart cart : carts) {
      for(BaseObject product : cart.getItems(context)) {
        if(product != null) {
           BaseObject shoppingCartOrder = cart.getDocument(context).getObject(
               "Classes.CXMLShoppingCartOrder");
           Date orderDate = (shoppingCartOrder == null) ? null
               : shoppingCartOrder.getDateValue("date");

           // only ordered carts have an order date
           String productInfo[] = {product.getStringValue("artikelnr"), 
               (orderDate == null) ? "" : Long.toString(orderDate.getTime())};
           
           productList.add(productInfo);
        }
      }
    }
    return productList;
  }

  /**
   * getCartsForUser returns the user's ordered carts if history is set,
   * otherwise the active carts not yet ordered.
   *
   * @param user
   * @param history
   * @param context
   * @return
   */
  public List<ShoppingCart> getCartsForUser(XWikiUser user, boolean history,
      XWikiContext context) throws XWikiException {
    List<ShoppingCart> resultCarts = new ArrayList<ShoppingCart>();

    String spaceName = user.getUser().replaceFirst("XWiki\\.", "");
    spaceName = spaceName.trim();

    List<String> carts = context.getWiki().getSpaceDocsName(
        spaceName + "_Cart", context);

    for(String docName : carts) {
      ShoppingCart cart = ShoppingCart.getShoppingCartByFullName(
          spaceName + "_Cart." + docName, false, context);

      if(history && cart.isOrdered(context)) {
        resultCarts.add(cart);
        continue;
      }

      if(!history && !cart.isOrdered(context) && isActiveCart(cart, user)) {
        resultCarts.add(cart);
      }
    }

    return resultCarts;
  }

  // Every cart is considered active.
  boolean isActiveCart(ShoppingCart cart, XWikiUser user) {
    return true;
  }


  /**
   * calculateProductPriceRounded calculates the product price based on the http
   * request parameters by using 'calculateProductPrice'. The returned value
   *  is rounded to the nearest 5 cents.
   *
   * @return the calculated and rounded sub total costs.
   */
  public String calculateProductPriceRounded(XWikiContext context) {
    mLogger.debug("Starting calculateProductPrice!");
    double price = calculateProductPrice(context.getRequest().getParameterMap(),
        context);
    mLogger.debug("Ending calculateProductPrice! Price is '" + price + "'");
    String roundedPrice = roundPrice(price, true);
    mLogger.debug("Rounded price is '" + roundedPrice + "'");
    return roundedPrice;
  }

  /**
   * calculateProductPrice calculates the product price based on the http
   * request parameters passed in.
   *
   * @return the calculated sub total costs.
   */
  public double calculateProductPrice(Map<String, String[]> data, 
      XWikiContext context) {
    double price = 0.0D;
    if((data.get("articleId") != null) && (data.get("articleId").length == 1)) {
      String articleId = data.get("articleId")[0];
      mLogger.debug("calculatePrice for articleId: '" + articleId + "'");
      XWikiDocument articleDoc = getDocForArticleId(articleId, context);
      if((articleId != null) && (articleDoc != null)) {
        mLogger.debug("article doc is: '" + articleDoc.getFullName() + "'");
        BaseObject productConfig = articleDoc.getObject(
            "Classes.ProductBaseConfigClass");
        if(productConfig != null) {
          price = productConfig.getDoubleValue("base_price");
          mLogger.debug("base price for product: '" + price + "'");

          List<BaseObject> priceConfigObjs = articleDoc.getObjects(
              "Classes.ProductPriceConfigClass");
          List<BaseObject> configObjs = articleDoc.getObjects(
              "Classes.ProductConfigClass");

          if((priceConfigObjs != null) && (configObjs != null)) {
            List<String> configsList = getProductConfigurationNamesList(
                configObjs);
            for (BaseObject priceObj : priceConfigObjs) {
              if(priceObj != null) {
                String fieldName = priceObj.getStringValue("prod_id");
                if(configsList.contains(fieldName)) {
                  if(data.containsKey(fieldName)) {
                    price += matchesPriceRule(data.get(fieldName), priceObj);
                  }
                }
              }
            }
          }
        }
      }
    }
    return price;
  }

  /**
   * matchesPriceRule runs the price operator rules against the values found
   * from the HttpRequest.
   *
   * @param value
   * @param priceObj
   * @return
   */
  float matchesPriceRule(String[] value, BaseObject priceObj) {
    float price = 0;
    String op = ("," + priceObj.getStringValue("operator") + ",");
    mLogger.debug("operator: '" + op + "'");
    if(op != null) {
      if(op.contains(",is,")) {
        price = (new EqualsOperator(priceObj)).run(value[0]);
      } else if(op.contains(",isNot,")) {
        price = (new NotEqualsOperator(priceObj)).run(value[0]);
      } else if(op.contains(",lower,")) {
        price = (new LowerNumberOperator(priceObj)).run(value[0]);
      } else if(op.contains(",higher,")) {
        price = (new HigherNumberOperator(priceObj)).run(value[0]);
      } else if(op.contains(",before,")) {
        price = (new LowerStringOperator(priceObj)).run(value[0]);
      } else if(op.contains(",after,")) {
        price = (new HigherStringOperator(priceObj)).run(value[0]);
      }
    }
    return price;
  }

  /**
   * getProductConfigurationNamesList returns a list of configuration names
   * associated to a product.
   *
   * @param configObjs
   * @return
   */
  List<String> getProductConfigurationNamesList(List<BaseObject> configObjs) {
    List<String> configsList = new ArrayList<String>();
    if(configObjs != null) {
      for (BaseObject configObj : configObjs) {
        if(configObj != null) {
          String name = configObj.getStringValue("name");
          if((name != null) && !"".equals(name.trim())) {
            configsList.add(name);
          }
        }
      }
    }
    return configsList;
  }

  /**
   * getDocForArticleId returns the product document for the articleId passed
   * into the method.
   *
   * @param articleId
   * @param context
   * @return
   */
  XWikiDocument getDocForArticleId(String articleId, XWikiContext context) {
    XWikiDocument doc = null;
    //TODO: Hardcoded list space name "Products".
    if(context.getWiki().exists("Products." + articleId, context)) {
      try {
        doc = context.getWiki().getDocument("Products", articleId, context);
      } catch (XWikiException e) {
        mLogger.error("Could not get Product for ID '"
            + articleId + "'.", e);
      }
    }
    return doc;
  }

  public String roundPrice(double fprice, boolean fiveStep) {
    String price = Double.toString(
        Math.floor(fprice * 100D + 0.5D) / 100D);
    if(fiveStep) {
      price = Double.toString(
          Math.floor(fprice * 20D + 0.5D) / 20D);
    }
    int end = price.length();
    if(price.indexOf('.') >= 0) {
      end = Math.max(price.length(), (price.indexOf('.') + 2));
    }
    String roundedPrice = price.substring(0, end);
    if(roundedPrice.indexOf('.') < 0) {
      roundedPrice += ".00";
    } else if(roundedPrice.matches(".*\\.$")) {
      roundedPrice += "00";
    } else if(roundedPrice.matches(".*\\.\\d$")) {
      roundedPrice += "0";
    }
    return roundedPrice;
  }
}
