/*
 * Checks a cXML OrderRequest against the buyer's stored shopping carts and, if it passes, records
 * the order on the cart's document. runCommand first calls checkOrderConsistancyWithCart. That
 * call reads the header attributes, keeps the order ID and date in fields, and fills addressMap
 * with the ShipTo and BillTo Address elements. writeOrderToCart then reads those same fields and
 * map entries, so the check must run first on the same instance. The cart is found from the text
 * before the first '-' of an item's SupplierPartAuxiliaryID. When the context has no wiki,
 * detached BaseObjects are used and document existence is asked of the injected store.
 */
package com.evvavo.cxml.commands;

import com.evvavo.cxml.ShoppingCart;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.store.XWikiStoreInterface;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

public class OrderRequestCommand extends BaseCommand {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			OrderRequestCommand.class);

	public static final String CXMLSHOPPING_CART_ORDER_ORDER_COMMENT = "order_comment";
	public static final String CXMLSHOPPING_CART_ORDER_DATE = "date";
	public static final String CXMLSHOPPING_CART_ORDER_ORDERNR = "order_nr";
	public static final String CLASSES_CXMLSHOPPING_CART_ORDER = "Classes.CXMLShoppingCartOrder";

	/**
	 * Keyed by the cXML address type ("ShipTo" or "BillTo"). checkAddressElement fills it and
	 * addAddress reads it. An entry can hold null when that type has no Address child, but then
	 * the check has already returned false.
	 */
	private HashMap<String, Element> addressMap = new HashMap<String, Element>();

	private Date orderDate;
	private String orderId;

	/**
	 * When set, getStore saves through it. xwikiDocExists also asks it whenever the context
	 * carries no wiki.
	 */
	private XWikiStoreInterface injectedStore = null;

	private CxmlDocumentBuilder docBuilder;

	public OrderRequestCommand(Document cxmlDocument, Element requestTypeElement) {
		super(cxmlDocument, requestTypeElement);
		docBuilder = new CxmlDocumentBuilder();
	}

	/**
	 * Returns no response element: the outcome is given only by the status code and message. A
	 * check that returns false gives bad request. A CxmlException thrown by a check or by the
	 * write passes up with its own status code.
	 */
	@Override
	Element runCommand(XWikiContext context) throws CxmlException {
		// Nachher ist bestellt
		if (checkOrderConsistancyWithCart(context)) {
			writeOrderToCart(context);
			setStatusCode(STATUS_CODE_OK);
			setStatusMessage("success");
		} else {
			setStatusCode(STATUS_CODE_BAD_REQUEST);
			setStatusMessage("OrderRequest is missing important information.");
		}
		return null;
	}

	/**
	 * Yields "" when OrderRequestHeader has no Comments child. The header itself must exist, which
	 * holds here because extractOrderDate throws without it before the write is reached.
	 */
	String extractComments() throws CxmlException {
		String orderComments = "";
		Element orderCommentElement = getRequestTypeElement().getChild(
				"OrderRequestHeader").getChild("Comments");
		if (orderCommentElement != null) {
			orderComments = orderCommentElement.getText();
		}
		return orderComments;
	}

	private void writeOrderToCart(XWikiContext context) throws CxmlException {
		// Only the first ItemOut picks the cart to update. checkOrderItems has already confirmed
		// that every ItemOut names an existing cart.
		String shoppingCartFullName = getShoppingCartFullNameFromSupplierPartId(
				getRequestTypeElement().getChild("ItemOut").getChild("ItemID")
						.getChildText("SupplierPartAuxiliaryID"), context);
		mLogger.debug("writeOrderToCart:" + shoppingCartFullName);
		ShoppingCart shoppingCart = ShoppingCart.getShoppingCartByFullName(
				shoppingCartFullName, false, context);
		if (!shoppingCart.isOrdered(context)) {
			XWikiDocument shoppingCartDoc = shoppingCart
					.getDocument(context);
			// An existing order object is reused rather than a second one added, so its three
			// fields are overwritten in place.
			BaseObject orderObj = shoppingCartDoc.getObject("Classes.CXMLShoppingCartOrder", false,
					context);
			if (orderObj == null) {
				if (context.getWiki() != null) {
					try {
						orderObj = shoppingCartDoc.newObject("Classes.CXMLShoppingCartOrder", context);
					} catch (XWikiException e) {
						mLogger.error(e);
						throw new CxmlException("Shopping cart cannot be updated.", STATUS_CODE_INTERNAL_ERROR);
					}
				} else {
					orderObj = new BaseObject();
				}
			}
			// orderId and orderDate were set by checkOrderConsistancyWithCart, so they reflect
			// this request's header.
			orderObj.setStringValue(CXMLSHOPPING_CART_ORDER_ORDERNR, orderId);
			orderObj.setDateValue(CXMLSHOPPING_CART_ORDER_DATE, orderDate);
			orderObj.setLargeStringValue(CXMLSHOPPING_CART_ORDER_ORDER_COMMENT,
					extractComments());
			// "Shipping" and "Billing" are the cart's address_type values. "ShipTo" and "BillTo"
			// are the addressMap keys filled during the check.
			addAddress("Shipping", "ShipTo", shoppingCartDoc, context);
			addAddress("Billing", "BillTo", shoppingCartDoc, context);
			BaseObject shoppingCartObj = shoppingCartDoc.getObject("Classes.CXMLShoppingCart", false,
					context);
			if (shoppingCartObj == null) {
				if (context.getWiki() != null) {
					throw new CxmlException("Shopping cart cannot be loaded.", STATUS_CODE_INTERNAL_ERROR);
				} else {
					shoppingCartObj = new BaseObject();
				}
			}
			// Both flags are set on the cart object before the single save below. The order
			// object, the two addresses and the flags are therefore stored in one save.
			shoppingCartObj.setStringValue("operation", "");
			shoppingCartObj.setIntValue("isOrdered", 1);
			try {
				// A failed save is reported as bad request, unlike the internal error used when an
				// object cannot be created.
				getStore(context).saveXWikiDoc(shoppingCartDoc, context);
			} catch (XWikiException e) {
				mLogger.error(e);
				throw new CxmlException("Shopping cart cannot be updated.", STATUS_CODE_BAD_REQUEST);
			}
		} else {
			throw new CxmlException("Shopping cart was ordered before. " +
					"Cannot order same cart twice.", STATUS_CODE_BAD_REQUEST);
		}
	}

	private void addAddress(String cartAdrType, String cXMLadrType,
			XWikiDocument shoppingCartDoc, XWikiContext context)
			throws CxmlException {
		// Looks up the address object whose address_type equals cartAdrType. The Shipping and
		// Billing entries each keep one object and are updated rather than duplicated.
		BaseObject addressObj = shoppingCartDoc.getObject(
				"Classes.CXMLShoppingCartAddress", "address_type",
				cartAdrType);
		if (addressObj == null) {
			if (context.getWiki() != null) {
				try {
					addressObj = shoppingCartDoc.newObject(
							"Classes.CXMLShoppingCartAddress", context);
				} catch (XWikiException e) {
					mLogger.error(e);
					throw new CxmlException("Internal Failure occured.", STATUS_CODE_INTERNAL_ERROR);
				}
			} else {
				addressObj = new BaseObject();
				
			}
		}
		addressObj.setStringValue("address_type", cartAdrType);
		addressObj.setStringValue("name",
				addressMap.get(cXMLadrType).getChildText("Name"));
		addressObj.setStringValue("email",
				addressMap.get(cXMLadrType).getChildText("Email"));
		// The address text is every DeliverTo line followed by a newline, then Street and a
		// newline. For example, DeliverTo "Dept 5" and Street "Main St 1" give "Dept 5\nMain St
		// 1\n".
		String addressFull = getDeliverToPart(addressMap.get(cXMLadrType).getChild("PostalAddress"));
		addressFull += getPostalAddrField(cXMLadrType, "Street") + "\n";
		addressObj
				.setStringValue("address", addressFull);
		addressObj.setStringValue("zip",
				getPostalAddrField(cXMLadrType, "PostalCode"));
		addressObj.setStringValue("city",
				getPostalAddrField(cXMLadrType, "City"));
		addressObj.setStringValue("country",
				getPostalAddrField(cXMLadrType, "Country"));
		// Phone is optional. Its three parts are joined with no separator and trimmed, so
		// CountryCode "41", AreaOrCityCode "44" and Number "1234567" give "41441234567".
		if (addressMap.get(cXMLadrType).getChild("Phone") != null) {
			Element phoneNumberElem = addressMap.get(cXMLadrType).getChild("Phone").getChild("TelephoneNumber");
			String customerPhoneNumber = phoneNumberElem.getChildText("CountryCode") + 
				phoneNumberElem.getChildText("AreaOrCityCode") + phoneNumberElem.getChildText("Number");
			addressObj.setStringValue("phone", customerPhoneNumber.trim());
		}
	}

	private String getPostalAddrField(String adrType, String fieldName) {
		return addressMap.get(adrType).getChild("PostalAddress").getChildText(
				fieldName);
	}

	/**
	 * The && chain stops at the first false operand, so later address and item checks are skipped
	 * once one fails. Some checks throw instead of returning false: a missing or malformed order
	 * date, an empty address Name, a missing PostalAddress or DeliverTo, and an order with no
	 * ItemOut.
	 */
	boolean checkOrderConsistancyWithCart(XWikiContext context)
			throws CxmlException {
		orderId = getOrderHeaderField("orderID");
		return 	extractOrderDate() &&
			(orderId != null && !"".equals(orderId)) &&
			("regular".equals(getOrderHeaderField("orderType"))) &&
			("new".equals(getOrderHeaderField("type"))) &&
			checkAddressElement("ShipTo") &&
			checkAddressElement("BillTo") &&
			checkOrderItems(context);
	}

	/**
	 * Either returns true or throws bad request. It throws when the attribute is missing or empty,
	 * and when parseCXmlDate rejects the text.
	 */
	private boolean extractOrderDate() throws CxmlException {
		String orderDateStr = getOrderHeaderField("orderDate");
		if (orderDateStr != null && !"".equals(orderDateStr)) {
			try {
				this.orderDate = docBuilder.parseCXmlDate(orderDateStr);
				return true;
			} catch (ParseException parseExept) {
				mLogger.error(parseExept);
				throw new CxmlException("Malformatted orderDate Attribute " +
						"in OrderRequestHeader Element.", STATUS_CODE_BAD_REQUEST);
			}
		}
		throw new CxmlException("Expecting orderDate Attribute " +
				"in OrderRequestHeader Element but found none.", STATUS_CODE_BAD_REQUEST);
	}

	/**
	 * Each ItemOut is visited, but once one fails the && skips the cart lookup for the rest.
	 * Non-Element children returned by the JDOM list are ignored.
	 */
	private boolean checkOrderItems(XWikiContext context)
			throws CxmlException {
		List cartItems = getRequestTypeElement().getChildren("ItemOut");
		if (!cartItems.isEmpty()) {
			boolean allCheckedItemsCorrect = true;
			for (Object elem: cartItems) {
				if (elem instanceof Element) {
					Element orderItem = (Element) elem;
					allCheckedItemsCorrect =
						allCheckedItemsCorrect &&
						checkItemInShoppingCart(orderItem, context);
				}
			}
			return allCheckedItemsCorrect;
		}
		throw new CxmlException("Expecting at least one ItemOut " +
				"element but found none.", STATUS_CODE_BAD_REQUEST);
	}

	private boolean checkItemInShoppingCart(Element orderItem,
			XWikiContext context) {
		Element itemId = orderItem.getChild("ItemID");
		return (itemId != null) &&
			(itemId.getChild("SupplierPartAuxiliaryID") != null) &&
			shoppingCartForItemIdExists(
					itemId.getChildText("SupplierPartAuxiliaryID"), context);
	}

	/**
	 * An ID without '-' is rejected here before getShoppingCartFullNameFromSupplierPartId runs.
	 * Otherwise its substring would receive an end index of -1.
	 */
	boolean shoppingCartForItemIdExists(String supplierPartId,
			XWikiContext context) {
		if (supplierPartId.indexOf('-') < 0) {
			return false;
		}
		String shoppingCartFullName = getShoppingCartFullNameFromSupplierPartId(
				supplierPartId, context);
		return xwikiDocExists(context, shoppingCartFullName);
	}

	/**
	 * The cart part is the text before the first '-' of the SupplierPartAuxiliaryID, as written by
	 * PunchOutOrderMessageCommand, so "12-3" gives cart "12". An ID without '-' names no cart;
	 * shoppingCartForItemIdExists answers false for it.
	 */
	private String getShoppingCartFullNameFromSupplierPartId(
			String supplierPartId, XWikiContext context) {
		return ShoppingCart.constructFullName(
				supplierPartId.substring(0, supplierPartId.indexOf('-')),
				getHeaderData().getUser(context));
	}

	/**
	 * With a wiki present the wiki is asked. Otherwise the injected store is asked about a new
	 * document that carries only the full name. A store error is logged and counted as "does not
	 * exist".
	 */
	private boolean xwikiDocExists(XWikiContext context, String shoppingCartFullName) {
		if (context.getWiki() != null) {
			return context.getWiki().exists(shoppingCartFullName,
					context);
		} else {
			XWikiDocument shopDoc = new XWikiDocument();
			shopDoc.setFullName(shoppingCartFullName);
			try {
				return injectedStore.exists(shopDoc, context);
			} catch (XWikiException e) {
				mLogger.error(e);
				return false;
			}
		}
	}

	/**
	 * Returns false when the header lacks the adrType child or its Address element. A missing or
	 * empty Name, or a missing PostalAddress, throws instead.
	 */
	boolean checkAddressElement(String adrType) throws CxmlException {
		Element adrTypeElement = getRequestTypeElement().getChild(
				"OrderRequestHeader").getChild(adrType);
		if (adrTypeElement != null) {
			Element addrElement = adrTypeElement.getChild("Address");
			addressMap.put(adrType, addrElement);
			return (addrElement != null) &&
				checkAdressName(addrElement) &&
				checkPostalAddressElement(addrElement, adrType);
		} else {
			return false;
		}
	}

	private boolean checkAdressName(Element addrElement) throws CxmlException {
		if (addrElement.getChild("Name") != null &&
				!"".equals(addrElement.getChildText("Name"))) {
			return true;
		} else {
			throw new CxmlException("Expecting a non empty Name Element " +
					"in AdressElement.", STATUS_CODE_BAD_REQUEST);
		}
	}

	private boolean checkPostalAddressElement(Element addrElement,
			String adrType) throws CxmlException {
		Element postalAddress = addrElement.getChild("PostalAddress");
		if (postalAddress != null) {
			// Only ShipTo needs DeliverTo text beyond newlines. For example, a single empty
			// DeliverTo yields "\n", which becomes "" once newlines are removed and is rejected.
			if ("ShipTo".equals(adrType)) {
				String shipToAddress = extractDeliverTo(postalAddress, adrType);
				if ("".equals(shipToAddress.replaceAll("\n", ""))) {
					throw new CxmlException("PostalAddress for " + adrType + " missing.", STATUS_CODE_BAD_REQUEST);
				}
			}
			// City, PostalCode and Country must be present and non-empty. Street is not checked
			// here, although addAddress reads it.
			return 	postalAddress.getChild("City") != null &&
				!"".equals(postalAddress.getChildText("City")) &&
				postalAddress.getChild("PostalCode") != null &&
				!"".equals(postalAddress.getChildText("PostalCode")) &&
				postalAddress.getChild("Country") != null &&
				!"".equals(postalAddress.getChildText("Country"));
		} else {
			throw new CxmlException("PostalAddress for " + adrType + " missing.", STATUS_CODE_BAD_REQUEST);
		}
	}

	String extractDeliverTo(Element postalAddress, String adrType) throws CxmlException {
		if ("ShipTo".equals(adrType) &&
				postalAddress.getChildren("DeliverTo").size() < 1) {
			throw new CxmlException("Expecting at least one " +
					"DeliverTo children in " + adrType + "-PostalAdress.", STATUS_CODE_BAD_REQUEST);
		}
		return getDeliverToPart(postalAddress);
	}

	/**
	 * getValue joins the text of the element and all its descendants, and each DeliverTo adds one
	 * newline-terminated line.
	 */
	private String getDeliverToPart(Element postalAddress) {
		String deliverToStr = "";
		List deliverTo = postalAddress.getChildren("DeliverTo");
		for (Object element : deliverTo) {
			if (element instanceof Element) {
				Element deliverToElem = (Element) element;
				deliverToStr += deliverToElem.getValue() + "\n";
			}
		}
		return deliverToStr;
	}

	/**
	 * Read an Attribute from the OrderRequestHeader
	 */
	String getOrderHeaderField(String fieldName) {
		// Returns null when the request element, its OrderRequestHeader child, or the named
		// attribute is absent. Callers treat null as missing.
		if (getRequestTypeElement() != null &&
				getRequestTypeElement().getChild("OrderRequestHeader") != null) {
			if (getRequestTypeElement().getChild("OrderRequestHeader").getAttribute(fieldName) != null) {
				return getRequestTypeElement().getChild("OrderRequestHeader").getAttribute(fieldName).getValue();
			}
		}
		return null;
	}

	/**
	 * The injected store takes precedence. Without one, the context must carry a wiki, because its
	 * store is used.
	 */
	XWikiStoreInterface getStore(XWikiContext context) {
		if (injectedStore != null) {
			return injectedStore;
		} else {
			return context.getWiki().getStore();
		}
	}

	void setInjectedStore(XWikiStoreInterface injectedStore) {
		this.injectedStore = injectedStore;
	}

}
