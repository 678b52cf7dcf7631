/*
 * Checks behaviour that spans the plug-in. Cleanup removes only one importer's preimported rows.
 * hasRights follows the rights object on the import page. The event registration class exists only
 * in the sgrcms wiki.
 */
package com.evvavo.importer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.objects.classes.BaseClass;

import org.junit.Test;

public class ImporterPluginTest extends ImporterWikiTestCase {

  @Test
  public void cleanupRemovesOnlyTheUsersPreimports() throws Exception {
    // One category row and one article, each stored in three languages, give the 6 shop rows later
    // counted under "s".
    Document shop = attachCsv("shop.csv", "UTF-8", ",Stifte,Stifte,,Crayons,,Matite,,",
        "A-1,Stifte,Stift,,Crayon,,Matita,,2");
    Document courses = attachCsv("courses.csv", "UTF-8", "3000,Bern,Halle,Mo,18:00,19:00,K,T,C");
    Document members = attachCsv("members.csv", "UTF-8",
        "Muster,Hans,,,,3000,Bern,,,,m@x.ch,,CH,,j,Bern");
    // Both users preimport the same three files, so each table holds rows under each importer's
    // name.
    for (String user : new String[] {"XWiki.admin", "XWiki.editor"}) {
      context.setUser(user);
      assertEquals("", api.preimportShopFile(shop, "shop.csv", "UTF-8", 9, "a", false));
      assertEquals("", api.preimportCourseFile(courses, "courses.csv", "UTF-8", 9, false));
      api.preimportSGRMemberFile(user, members, "members.csv", "UTF-8", 16, false);
    }
    // Cleaning up for the admin must leave the editor's 6, 1 and 1 rows in place.
    assertTrue(api.cleanupShopImport("XWiki.admin"));
    assertTrue(api.cleanupCourseImport("XWiki.admin"));
    assertTrue(api.cleanupSGRMemberImport("XWiki.admin"));
    for (String type : new String[] {"s", "c", "m"}) {
      assertEquals("0", api.getNrOfPreimported("XWiki.admin", type));
    }
    assertEquals("6", api.getNrOfPreimported("XWiki.editor", "s"));
    assertEquals("1", api.getNrOfPreimported("XWiki.editor", "c"));
    assertEquals("1", api.getNrOfPreimported("XWiki.editor", "m"));
  }

  @Test
  public void rightsOnTheImportPageDecide() throws Exception {
    // The rights object grants the admin view and edit on Admin.Import. Once it exists, the
    // editor, who is not listed, is refused there, while Admin.Other has no rights object and
    // stays open.
    BaseObject rights = importPage.newObject("XWiki.XWikiRights", context);
    rights.setStringValue("levels", "view,edit");
    rights.setStringValue("users", "XWiki.admin");
    rights.setIntValue("allow", 1);
    wiki.saveDocument(importPage, context);
    assertTrue(api.hasRights("Admin.Import"));
    context.setUser("XWiki.editor");
    assertFalse(api.hasRights("Admin.Import"));
    assertTrue(api.hasRights("Admin.Other"));
  }

  @Test
  public void eventRegistrationClassIsCreatedForTheSgrWikiOnly() throws Exception {
    assertTrue(wiki.getDocument("Classes.SGREventRegistrationClass", context).isNew());
    // Restarting on database sgrcms creates the class; the default xwiki wiki started before each
    // test lacks it.
    startWiki("sgrcms");
    assertFalse(wiki.getDocument("Classes.SGREventRegistrationClass", context).isNew());
    BaseClass eventClass = wiki.getDocument("Classes.SGREventRegistrationClass", context)
        .getxWikiClass();
    assertEquals("internal", eventClass.getCustomMapping());
    assertEquals("textarea", eventClass.getFieldType("comments"));
    assertEquals("date", eventClass.getFieldType("date"));
    assertEquals("text", eventClass.getFieldType("event"));
  }

}
