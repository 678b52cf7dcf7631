/*
 * Builds a cXML ProfileResponse listing each request type registered in CommandFactory with the
 * URL to send it to, plus an effectiveDate. prepareResponse fills the transaction map and the
 * date, and it only does work while effectiveDate is still null. getProfileResponseElement builds
 * the element once and caches it. Repeated calls on one instance therefore reuse the first result.
 */
package com.evvavo.cxml.commands;

import com.evvavo.cxml.CommandFactory;
import com.xpn.xwiki.XWikiContext;

import java.util.Date;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;

public class ProfileRequestCommand extends BaseCommand {

    private Element profileResponseElement;
    private HashMap<String,String> availableTransactions = null;
    private Date effectiveDate = null;

    public ProfileRequestCommand(Document cxmlDocument, Element requestTypeElement) {
        super(cxmlDocument, requestTypeElement);
        setRequestType("ProfileRequest");
    }

    @Override
    Element runCommand(XWikiContext context) throws CxmlException {
        Element profileResponseRoot = getProfileResponseElement(context);
        setStatusCode(STATUS_CODE_OK);
        setStatusMessage("success");
        return profileResponseRoot;
    }

    /**
     * effectiveDate becomes the latest availableSince across registered commands, since a later
     * date replaces an earlier one. The transaction name is the second '.'-separated segment of
     * the registry key, so "x.OrderRequest" gives "OrderRequest". Every transaction gets the same
     * URL: the request URL with "xwiki/bin/view/" removed. Without a context URL the map stays
     * empty but the date is still set. With an empty registry effectiveDate stays null, so the
     * next call rebuilds the map.
     */
    void prepareResponse(XWikiContext context) {
        if (effectiveDate == null) {
            availableTransactions = new HashMap<String, String>();
            HashMap<String, CommandFactory.ICommandFactoryMethod> availableCommands =
                CommandFactory.getCommandFactoryInstance().getCommandRegistry();
            for (String requestKeyName : availableCommands.keySet()) {
                CommandFactory.ICommandFactoryMethod cfm = availableCommands.get(requestKeyName);
                if ((effectiveDate == null) ||
                        (effectiveDate.compareTo(cfm.availableSince()) < 0)) {
                    effectiveDate = cfm.availableSince();
                }
                if ((context != null) && (context.getURL() != null)) {
                    availableTransactions.put(
                        requestKeyName.split("\\.")[1],
                        context.getURL().toExternalForm().replace(
                            "xwiki/bin/view/", ""));
                }
            }
        }
    }

    /**
     * On first use it prepares the data, sets effectiveDate through formatDate, and adds one
     * Transaction child per map entry. Later calls return the same element unchanged.
     */
    Element getProfileResponseElement(XWikiContext context) {
        if (profileResponseElement == null) {
            prepareResponse(context);
            profileResponseElement = new Element("ProfileResponse");
            profileResponseElement.setAttribute("effectiveDate", formatDate(effectiveDate));
            for (String requestName: availableTransactions.keySet()) {
                profileResponseElement.addContent(createTransactionElement(requestName));
            }
        }
        return profileResponseElement;
    }

    private Element createTransactionElement(String requestName) {
        return new Element("Transaction").setAttribute(
                "requestName", requestName).addContent(
                        new Element("URL").addContent(availableTransactions.get(requestName)));
    }

    HashMap<String, String> getAvailableTransactions() {
        return availableTransactions;
    }

    /**
     * Runs the preparation so the date can be read without building the response element.
     */
    public Date getEffectiveDate(XWikiContext context) {
        prepareResponse(context);
        return effectiveDate;
    }

}
