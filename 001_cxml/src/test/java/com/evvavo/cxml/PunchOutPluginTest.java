/*
 * Checks what the plug-in does when it starts and a few of its helpers. A store subclass counts
 * saves to show that start-up writes the preferences class and the four cart classes once, and
 * that initializing again writes nothing. Other tests check currency formatting with the ISO code,
 * and which command class the factory picks for a missing document, known requests, a Message
 * element, a foreign root element and an empty Request.
 */
package com.evvavo.cxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvavo.cxml.commands.BaseCommand;
import com.evvavo.cxml.commands.PingCommand;
import com.evvavo.cxml.commands.ProfileRequestCommand;
import com.evvavo.cxml.commands.PunchOutSetupRequestCommand;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.classes.BaseClass;
import com.xpn.xwiki.store.XWikiHibernateStore;

import org.junit.Test;

public class PunchOutPluginTest extends CxmlWikiTestCase {

  /**
   * Counts every document save that goes through the store, including the ones start-up makes.
   */
  private static class CountingStore extends XWikiHibernateStore {
    int saves = 0;

    @Override
    public void saveXWikiDoc(XWikiDocument doc, XWikiContext context) throws XWikiException {
      saves++;
      super.saveXWikiDoc(doc, context);
    }
  }

  /**
   * Fails unless the class page was saved, and returns the class it holds.
   */
  private BaseClass savedClass(String name) throws Exception {
    XWikiDocument doc = wiki.getDocument(name, context);
    assertTrue(name, !doc.isNew());
    return doc.getxWikiClass();
  }

  @Test
  public void startCreatesTheCartClassesOnce() throws Exception {
    CountingStore store = new CountingStore();
    startWiki(store);
    // Five saves: one for the preferences class and one for each cart class checked below.
    assertEquals(5, store.saves);
    assertEquals("text", savedClass("Evvavo.AribaPreferences").getFieldType("asn_shared_secret"));
    BaseClass cartClass = savedClass("Classes.CXMLShoppingCart");
    assertEquals("text", cartClass.getFieldType("browserFormPostURL"));
    assertEquals("boolean", cartClass.getFieldType("express"));
    BaseClass itemClass = savedClass("Classes.CXMLShoppingCartItem");
    assertEquals("number float", itemClass.getFieldType("einzPreis"));
    assertEquals("number integer", itemClass.getFieldType("menge"));
    assertEquals("text", savedClass("Classes.CXMLShoppingCartAddress").getFieldType("phone"));
    assertEquals("date", savedClass("Classes.CXMLShoppingCartOrder").getFieldType("date"));

    ((com.evvavo.cxml.plugin.PunchOutPlugin) wiki.getPlugin("celementscxml", context))
        .virtualInit(context);
    assertEquals(5, store.saves);
    api.flushCache();
  }

  @Test
  public void currencyIsShownWithItsIsoCode() {
    String amount = api.getCurrencyFormatter("de", "CH").formatCurrency(1234.5);
    // Only the prefix and the last digits are checked, so the thousands separator is left
    // unchecked.
    assertTrue(amount, amount.startsWith("CHF ") && amount.endsWith("234.50"));
  }

  @Test
  public void messageIsDispatchedBeforeRequestAndUnknownTypesFallBack() throws Exception {
    CommandFactory factory = CommandFactory.getCommandFactoryInstance();
    // A null document is treated as a ping.
    assertTrue(factory.createCommand(null) instanceof PingCommand);
    String profile = cxml("s3cret", "AN01", "<ProfileRequest/>");
    assertTrue(factory.createCommand(parse(profile)) instanceof ProfileRequestCommand);
    assertTrue(factory.createCommand(parse(cxml("s", "i", "<PunchOutSetupRequest/>")))
        instanceof PunchOutSetupRequestCommand);
    String withMessage = profile.replace("<Request>",
        "<Message><PunchOutOrderMessage/></Message><Request>");
    // getClass equality is used instead of instanceof, so any subclass fails these checks. A
    // Message, a root other than cXML, or an empty Request all fall back to the base command.
    assertEquals(BaseCommand.class, factory.createCommand(parse(withMessage)).getClass());
    assertEquals(BaseCommand.class, factory.createCommand(parse(profile.replace("<cXML ",
        "<other ").replace("</cXML>", "</other>"))).getClass());
    assertEquals(BaseCommand.class, factory.createCommand(parse(cxml("s", "i", ""))).getClass());
  }

}
