/*
 * Builds the cXML PunchOutOrderMessage that hands a shopping cart's contents back to the buyer.
 * run adds the header and then a body made of the buyer cookie and an order header with the total
 * and allowed operation. For edit operations the body also gets one ItemIn per cart item, plus a
 * delivery-charge item for express carts. Each item's SupplierPartAuxiliaryID is "<cart id>-<item
 * number>", the form OrderRequestCommand later splits at the first '-' to find the cart. Amounts
 * go through a per-instance two-decimal formatter with currency CHF.
 */
package com.evvavo.cxml.commands;

import com.evvavo.cxml.IShoppingCart;
import com.evvavo.cxml.IcXMLcommand;
import com.evvavo.cxml.ShoppingCart;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.objects.BaseObject;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class PunchOutOrderMessageCommand implements IcXMLcommand {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			PunchOutOrderMessageCommand.class);
	
	private CxmlDocumentBuilder docBuilder;
	private IShoppingCart myShoppingCart;

	// one per command, as a NumberFormat must not be shared between threads
	private NumberFormat decimalFormatter;

	{
		decimalFormatter = initalizeDecimalFormatter();
	}

	/**
	 * Uses cXML's English format whatever the default locale, no grouping and always exactly two
	 * decimals, e.g. 1180 becomes "1180.00".
	 */
	private static NumberFormat initalizeDecimalFormatter() {
		NumberFormat decimalFormatter = NumberFormat.getInstance(Locale.ENGLISH);
		decimalFormatter.setGroupingUsed(false);
		decimalFormatter.setMaximumFractionDigits(2);
		decimalFormatter.setMinimumFractionDigits(2);
		return decimalFormatter;
	}

	public PunchOutOrderMessageCommand(final IShoppingCart myShoppingCart) {
		this.docBuilder = new CxmlDocumentBuilder();
		this.myShoppingCart = myShoppingCart;
	}

	public Document run(final XWikiContext context) {
		docBuilder.addHeader(context);
		docBuilder.addMessageBody(createMessageBody(context));
		return docBuilder.getCxmlDocument();
	}

	/**
	 * Items are listed only for an edit operation. An XWikiException is logged and stops the
	 * message, so no incomplete message is sent.
	 */
	private Element createMessageBody(XWikiContext context) {
		Element poOrderMessage = new Element("PunchOutOrderMessage");
		poOrderMessage.addContent(getBuyerCookie(context));
		try {
			poOrderMessage.addContent(getOrderMessageHeader(context));
			if (myShoppingCart.isEditOperation(context)) {
				for (BaseObject cartItem : myShoppingCart.getItems(context)) {
					poOrderMessage.addContent(addCartItem(cartItem, context));
				}
				addShippingCostAsCartItem(context, poOrderMessage);
			}
		} catch (XWikiException e) {
			mLogger.error(e);
			throw new IllegalStateException("Shopping cart cannot be read.", e);
		}
		return poOrderMessage;
	}

	private void addShippingCostAsCartItem(XWikiContext context,
			Element poOrderMessage) throws XWikiException {
		if (isShippingCostAsCartItem() &&
				(myShoppingCart.isExpress(context))) {
			// The delivery-charge line's quantity is the item count and its unit price is 75, so
			// three items give quantity "3" at "75.00". Its item number comes from
			// getObjectNumbers for the item class, so its auxiliary ID shares the cart prefix.
			int objectNumbers = myShoppingCart.getDocument(context).getObjectNumbers(
				ShoppingCart.getSHOPPING_CART_ITEM_CLASSNAME());
			poOrderMessage.addContent(internal_addCartItem(
				myShoppingCart.getItems(context).size(), objectNumbers, "ExampleCorpRush",
				75, "Delivery Charge", "78102203"));
		}
	}

	private boolean isShippingCostAsCartItem() {
		return true;
	}

	private Element addCartItem(BaseObject cartItem, XWikiContext context) 
	throws XWikiException {
		// Maps the stored item fields menge, artikelnr, einzPreis and bezeichnung into the ItemIn.
		// The object's own number becomes the item number, so the auxiliary ID points back to this
		// object.
		Element itemInElement = internal_addCartItem(cartItem
				.getIntValue("menge"), cartItem.getNumber(),
				cartItem.getStringValue("artikelnr"), cartItem
						.getFloatValue("einzPreis"), cartItem
						.getStringValue("bezeichnung"), "60102300");
		addShippingToHeader(itemInElement, context, 75);
		return itemInElement;
	}

	/**
	 * Control characters such as newlines and tabs are stripped from the description before it
	 * becomes XML text. For example, cart id "12", item number 3 and price 9.5f give "12-3" and
	 * "9.50".
	 */
	Element internal_addCartItem(int menge, int itemNumber,
			String artikelNr, float einzPreis, String description,
			String unspscClassification) {
		Element itemInElement = new Element("ItemIn").setAttribute("quantity",
				Integer.toString(menge));
		itemInElement.addContent(new Element("ItemID").addContent(
				new Element("SupplierPartID").addContent(artikelNr))
				.addContent(
						new Element("SupplierPartAuxiliaryID")
								.addContent(myShoppingCart.
										getShoppingCartId() + "-" + itemNumber)));
		itemInElement.addContent(new Element("ItemDetail").addContent(
				new Element("UnitPrice").addContent(
						new Element("Money").setAttribute("currency", "CHF")
								.addContent(
										decimalFormatter.format(einzPreis))))
				.addContent(
						new Element("Description").setAttribute("lang", "en",
								Namespace.XML_NAMESPACE).addContent(
								description.replaceAll("\\p{Cntrl}", "")))
				.addContent(
						new Element("UnitOfMeasure").addContent("EA"))
				.addContent(
						new Element("Classification").setAttribute("domain",
								"UNSPSC")
								.addContent(unspscClassification)));
		return itemInElement;
	}

	private Element getOrderMessageHeader(XWikiContext context) 
	throws XWikiException {
		// The total uses the same formatter as unit prices, so 1180 is sent as "1180.00".
		String totalAmount = decimalFormatter.format(
				myShoppingCart.getTotalPrice(context));
		Element punchOutOrderMsgHeader = new Element(
				"PunchOutOrderMessageHeader").setAttribute(
				"operationAllowed", getOperationAllowed(context)).addContent(
				new Element("Total").addContent(
				new Element("Money").setAttribute("currency", "CHF")
						.addContent(totalAmount)));
		addShippingToHeader(punchOutOrderMsgHeader, context, 
				75.0*myShoppingCart.getItems(context).size());
		return punchOutOrderMsgHeader;
	}

	private void addShippingToHeader(Element parentElement, 
			XWikiContext context, double shippingCosts) throws XWikiException {
		if (!isShippingCostAsCartItem() &&
				(myShoppingCart.isExpress(context))) {
			parentElement.addContent(getShippingHeaderElement(context, shippingCosts));
		}
	}

	private Element getShippingHeaderElement(XWikiContext context, double shippingCosts) {
		String shippingAmount = decimalFormatter.format(shippingCosts);
		return new Element(
			"Shipping").addContent(new Element("Money")
									.setAttribute(
											"currency", "CHF").addContent(shippingAmount)).addContent(
				new Element("Description").setAttribute("lang",
						"en-US", Namespace.XML_NAMESPACE).addContent(
						"Rush Shipping"));
	}


	/**
	 * Gives "edit" while the cart is not ordered and "inspect" afterwards. Whether items are
	 * listed is decided separately by isEditOperation in createMessageBody.
	 */
	private String getOperationAllowed(final XWikiContext context) {
		String opAllowed = "inspect";
		if (!myShoppingCart.isOrdered(context)) {
			opAllowed = "edit";
		}
		return opAllowed;
	}

	/**
	 * The cookie text comes from the cart, so the buyer can match the message to its punch-out
	 * session.
	 */
	private Element getBuyerCookie(XWikiContext context) {
		return new Element("BuyerCookie").addContent(myShoppingCart
				.getBuyerCookie(context));
	}

}
