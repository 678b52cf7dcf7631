/*
 * Follows members from preimport to import. preimport attaches a 16-column CSV with a title row
 * and calls preimportSGRMemberFile, which answers with the planned account changes behind an HTML
 * comment marker. importSGRMemeberFile then moves the rows into sgr_member and, when given true,
 * also applies the account changes. The first test imports twice so that creation, group moves and
 * deactivation all occur.
 */
package com.evvavo.importer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;

import org.junit.Test;

public class MemberImportTest extends ImporterWikiTestCase {

  private static final String TITLE = "Name,Vorname,Zusatz,Adresse,Postfach,PLZ,Ort,Region,"
      + "Telefon,Fax,Email,Web,Land,SGR,Index,Gruppe";

  private static String member(String name, String email, String group) {
    // Builds a row of 16 cells in which only name, email and the last column, the group, vary.
    return name + ",Hans,,Weg 1,,3000,Bern,Mittelland,031,,"+ email + ",,CH,ja,j," + group;
  }

  private String preimport(String... members) throws Exception {
    String[] lines = new String[members.length + 1];
    lines[0] = TITLE;
    System.arraycopy(members, 0, lines, 1, members.length);
    Document doc = attachCsv("members.csv", "UTF-8", lines);
    return api.preimportSGRMemberFile("XWiki.admin", doc, "members.csv", "UTF-8", 16, true);
  }

  private XWikiDocument account(String name) throws Exception {
    return wiki.getDocument("XWiki." + name, context);
  }

  private boolean isMember(String group, String user) throws Exception {
    return wiki.getDocument(group, context).getObject("XWiki.XWikiGroups", "member", user) != null;
  }

  @Test
  public void importedMembersGetTheirAccountsAndGroups() throws Exception {
    // O'Brien must be stored unchanged, and ""Muster"" must be stored as "Muster".
    String explanation = preimport(member("O'Brien", "stay@x.ch", "Bern"),
        member("\"\"Muster\"\"", "move@x.ch", "Bern"), member("Alt", "gone@x.ch", ""));
    // No accounts exist yet, so all three members are creations, and the blank group shows as ''.
    assertEquals("<!-- explain -->create XWiki.stay_x_ch (stay@x.ch) in group 'XWiki.Bern'\n"
        + "create XWiki.move_x_ch (move@x.ch) in group 'XWiki.Bern'\n"
        + "create XWiki.gone_x_ch (gone@x.ch) in group ''\n", explanation);
    // The Index cell j of each row is stored as SM_IN_INDEX 1.
    assertEquals(3, count("sgr_member_import where SM_IN_INDEX = 1"));
    // Preimport only explains; no account page exists until the import.
    assertTrue(account("stay_x_ch").isNew());
    api.importSGRMemeberFile("XWiki.admin", true);
    assertEquals("O'Brien", rows("select SM_NAME from sgr_member where SM_EMAIL = 'stay@x.ch'")
        .get(0));
    assertEquals("\"Muster\"", rows("select SM_NAME from sgr_member where SM_EMAIL = 'move@x.ch'")
        .get(0));
    assertEquals("Hans", account("stay_x_ch").getStringValue("XWiki.XWikiUsers", "first_name"));
    // A member without a group still gets an active account.
    assertEquals(1, account("gone_x_ch").getObject("XWiki.XWikiUsers").getIntValue("active"));
    assertTrue(isMember("XWiki.Bern", "XWiki.move_x_ch"));

    // In the second run stay is unchanged and produces no line, move changes group, new appears
    // and gone is missing.
    explanation = preimport(member("O'Brien", "stay@x.ch", "Bern"),
        member("Muster", "move@x.ch", "Thun"), member("Neu", "new@x.ch", "Thun"));
    assertEquals("<!-- explain -->"
        + "move XWiki.move_x_ch (move@x.ch) from group 'XWiki.Bern' to 'XWiki.Thun'\n"
        + "create XWiki.new_x_ch (new@x.ch) in group 'XWiki.Thun'\n"
        + "deactivate XWiki.gone_x_ch (gone@x.ch)\n", explanation);
    assertTrue(account("new_x_ch").isNew());
    // substring(16) cuts the 16 characters of "<!-- explain -->", so the import reports exactly
    // the explained lines.
    assertEquals(explanation.substring(16), api.importSGRMemeberFile("XWiki.admin", true));
    assertEquals(0, account("gone_x_ch").getObject("XWiki.XWikiUsers").getIntValue("active"));
    assertTrue(!isMember("XWiki.Bern", "XWiki.move_x_ch"));
    assertTrue(isMember("XWiki.Thun", "XWiki.move_x_ch"));
    assertTrue(isMember("XWiki.Thun", "XWiki.new_x_ch"));
    // sgr_member now holds the second file's three rows, and the preimport table has been emptied.
    assertEquals(3, count("sgr_member"));
    assertEquals(0, count("sgr_member_import"));
  }

  @Test
  public void importWithoutAccountsOnlyReplacesTheMembers() throws Exception {
    preimport(member("Muster", "move@x.ch", "Bern"));
    // Without the true flag the import answers with an empty string, creates no accounts and adds
    // no group members.
    assertEquals("", api.importSGRMemeberFile("XWiki.admin"));
    assertEquals(1, count("sgr_member"));
    assertTrue(account("move_x_ch").isNew());
    assertNull(wiki.getDocument("XWiki.Bern", context).getObject("XWiki.XWikiGroups"));
    // A second import finds no preimported rows left.
    assertEquals("$adminMsg.get('sgr_import_member_error_no_preimport')",
        api.importSGRMemeberFile("XWiki.admin"));
  }

  @Test
  public void shortRowIsRejected() throws Exception {
    String answer = preimport(member("Muster", "move@x.ch", "Bern"), "Kurz,Hans");
    assertTrue(answer, answer.startsWith("$adminMsg.get('import_wrong_file_format')\n"
        + "$adminMsg.get('import_csv_row_short', ['3', '14'])"));
    assertEquals(0, count("sgr_member_import"));
  }

}
