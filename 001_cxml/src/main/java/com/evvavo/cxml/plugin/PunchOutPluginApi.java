/*
 * Exposes the punch-out plugin to scripts. Each method forwards to the wrapped PunchOutPlugin,
 * passing the context kept by the Api base class. Shopping carts come back wrapped by
 * ShoppingCartApi.getAPIObject rather than as the plugin's ShoppingCart objects.
 */
package com.evvavo.cxml.plugin;

import com.evvavo.cxml.CurrencyFormatter;
import com.evvavo.cxml.api.ShoppingCartApi;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.User;

import java.util.List;

public class PunchOutPluginApi extends Api {
  
  private PunchOutPlugin plugin;
  
  public PunchOutPluginApi(PunchOutPlugin plugin, XWikiContext context) {
    super(context);
    setPlugin(plugin);
  }

  public PunchOutPlugin getPlugin() {
    return plugin;
  }

  public void setPlugin(PunchOutPlugin plugin) {
    this.plugin = plugin;
  }
  
  public void flushCache() {
    this.plugin.flushCache(context);
  }
  
  public String handle_cXML_Request() {
    return this.plugin.handle_cXML_Request(context);
  }
  
  /**
   * Looks up the cart by full name without creating a missing one, the same as passing false to
   * the two-argument overload.
   */
  public ShoppingCartApi getShoppingCart(String cartId) {
    return ShoppingCartApi.getAPIObject(
        this.plugin.getShoppingCart(cartId, false, context), context);
  }
  
  public ShoppingCartApi getShoppingCart(String cartId, 
      boolean createIfNotExists) {
    return ShoppingCartApi.getAPIObject(
        this.plugin.getShoppingCart(cartId, createIfNotExists, context), 
        context);
  }
  
  public ShoppingCartApi getShoppingCart(boolean createIfNotExists) {
    return ShoppingCartApi.getAPIObject(
        this.plugin.getShoppingCart(createIfNotExists, context), context);
  }

  /**
   * Resolves the cart for the current request in the context, without creating one.
   */
  public ShoppingCartApi getShoppingCart() {
    return ShoppingCartApi.getAPIObject(
        this.plugin.getShoppingCart(false, context), context);
  }
  
  public CurrencyFormatter getCurrencyFormatter(String language, 
      String country) {
    return this.plugin.getCurrencyFormatter(language, country);
  }
  
  /**
   * Unwraps the script User to its XWikiUser, so the plugin can derive the user's cart space from
   * the user name.
   */
  public List<String[]> getProductsForUser(User user, boolean history) throws XWikiException {
    return this.plugin.getProductsForUser(user.getUser(), history, context);
  }
  
  public List<String[]> getProductsForUser(boolean history) throws XWikiException {
    return this.plugin.getProductsForUser(context.getXWikiUser(), history, context);
  }
  
  /**
   * Reads its inputs from the current request parameters and returns the price rounded to
   * five-cent steps, as a string.
   */
  public String calculateProductPrice() {
    return this.plugin.calculateProductPriceRounded(context);
  }
  
  public String roundPrice(double price, boolean fiveStep) {
    return this.plugin.roundPrice(price, fiveStep);
  }
  
}
