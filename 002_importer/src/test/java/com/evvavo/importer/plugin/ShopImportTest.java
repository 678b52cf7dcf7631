/*
 * Checks preimport and import of shop files. ARTICLES holds a title row, then category rows and
 * article rows with German, French and Italian title and text columns; each source row is stored
 * once per language. The same data is fed as CSV and as XLS and must fill the tables identically.
 * Invalid files leave nothing preimported. The last test seeds the live tables to show that an
 * import replaces only rows of its own kind.
 */
package com.evvavo.importer.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xpn.xwiki.api.Document;

import java.math.BigDecimal;

import org.junit.Test;

public class ShopImportTest extends ImporterWikiTestCase {

  /**
   * Rows with neither number nor price are the 2 categories. The other 4 rows, including Heft,
   * which has a price but no number, are articles. Three languages give 6 category rows and 12
   * article rows.
   */
  private static final String[][] ARTICLES = {
      {"Nr", "Kategorie", "Titel", "Text", "Titre", "Texte", "Titolo", "Testo", "Preis"},
      {"", "Stifte", "Stifte", "", "Crayons", "", "Matite", "", ""},
      {"A-1", "Stifte", "Bleistift", "Der Stift", "Crayon", "Le crayon d'or", "Matita", "", "2.50"},
      {"A-2", "Stifte", "Kuli", "Kuli's Mine", "Stylo", "", "Penna", "", "3"},
      {"", "Papier d'Art", "Papier", "", "Papier", "", "Carta", "", ""},
      {"B-1", "Papier d'Art", "Block", "A4", "Bloc", "A4", "Blocco", "A4", "4.20"},
      {"", "Papier d'Art", "Heft", "", "Cahier", "", "Quaderno", "", "1.50"}};

  private static String[] csv(String[][] rows) {
    String[] lines = new String[rows.length];
    for (int i = 0; i < rows.length; i++) {
      // Cells are joined with bare commas and no quoting, so no cell here may contain a comma.
      lines[i] = String.join(",", rows[i]);
    }
    return lines;
  }

  private void assertArticlesPreimported() {
    // Type "a" stores its categories under main category ah1.
    assertEquals(6, count("rls_shop_category_import where RSC_HAUPTKATEGORIE = 'ah1'"
        + " and RSC_IMPORTER = 'XWiki.admin'"));
    assertEquals(12, count("rls_shop_article_import where RSA_IMPORTER = 'XWiki.admin'"));
    // The doubled quote is SQL escaping for Papier d'Art. B-1 and Heft make 2 articles in 3
    // languages, giving 6 rows.
    assertEquals(6, count("rls_shop_article_import where RSA_KATEGORIE = 'Papier d''Art'"));
    // The French row of A-1 takes the French title and text and the shared price, read back as a
    // decimal.
    assertArrayEquals(new Object[] {"Stifte", "fr", new BigDecimal("2.50"), "Crayon",
        "Le crayon d'or"}, (Object[]) rows("select RSA_KATEGORIE, RSA_LANG, RSA_PREIS, RSA_TITEL,"
        + " RSA_BEZEICHNUNG from rls_shop_article_import where RSA_RLS_ID = 'A-1'"
        + " and RSA_LANG = 'fr'").get(0));
    assertEquals("Kuli's Mine", rows("select RSA_BEZEICHNUNG from rls_shop_article_import where"
        + " RSA_RLS_ID = 'A-2' and RSA_LANG = 'de'").get(0));
    // 18 is the 6 category rows plus the 12 article rows.
    assertEquals("18", api.getNrOfPreimported("XWiki.admin", "s"));
  }

  @Test
  public void articlesFromCsvArePreimported() throws Exception {
    Document doc = attachCsv("articles.csv", "UTF-8", csv(ARTICLES));
    assertEquals("", api.preimportShopFile(doc, "articles.csv", "UTF-8", 9, "a", true));
    assertArticlesPreimported();
  }

  @Test
  public void articlesFromXlsArePreimported() throws Exception {
    Document doc = attachXls("articles.xls", ARTICLES);
    assertEquals("", api.preimportShopFile(doc, "articles.xls", "UTF-8", 9, "a", true));
    assertArticlesPreimported();
  }

  @Test
  public void invalidArticlesAreRejected() throws Exception {
    String[] lines = csv(ARTICLES);
    // lines[3] is A-2; renaming it gives two articles the same German title, and the file is
    // refused before anything is stored.
    lines[3] = lines[3].replace("Kuli,", "Bleistift,");
    Document doc = attachCsv("articles.csv", "UTF-8", lines);
    String answer = api.preimportShopFile(doc, "articles.csv", "UTF-8", 9, "a", true);
    assertTrue(answer, answer.startsWith("$adminMsg.get('rls_import_shop_title_not_unique')"));
    assertEquals("0", api.getNrOfPreimported("XWiki.admin", "s"));

    lines = csv(ARTICLES);
    // lines[5] is B-1. A price that is not a number fails in the database, and the answer carries
    // the database message, which names the value.
    lines[5] = lines[5].replace("4.20", "gratis");
    doc = attachCsv("articles.csv", "UTF-8", lines);
    answer = api.preimportShopFile(doc, "articles.csv", "UTF-8", 9, "a", true);
    assertTrue(answer, answer.startsWith("$adminMsg.get('import_sql_exception')\n")
        && answer.contains("gratis"));
    // The failed insert leaves no article rows.
    assertEquals(0, count("rls_shop_article_import"));
  }

  @Test
  public void booksArePreimportedWithNegativeIds() throws Exception {
    // Book files have 13 columns: number, author, title and text for each language, then one
    // price.
    Document doc = attachCsv("books.csv", "UTF-8",
        "Nr,Autor,Titel,Text,Nr,Autor,Titre,Texte,Nr,Autore,Titolo,Testo,Preis",
        ",Romane,Romane,,,,Romans,,,,Romanzi,,",
        "D-1,Keller,Der Roman,Inhalt,F-1,Keller,Le roman,Contenu,I-1,Keller,Il romanzo,,25.00",
        "D-2,Frisch,Homo faber,Bericht,,,,,I-2,Frisch,Homo faber,,18.00");
    // Type "b" stores its categories under main category doc1.
    assertEquals("", api.preimportShopFile(doc, "books.csv", "UTF-8", 13, "b", true));
    assertEquals(3, count("rls_shop_category_import where RSC_HAUPTKATEGORIE = 'doc1'"));
    // Books get negative RSA_ID values. D-2 has no French part, so the two books give 3 + 2 = 5
    // rows.
    assertEquals(5, count("rls_shop_article_import where RSA_ID < 0 and RSA_KATEGORIE = 'Romane'"));
    assertEquals("Le roman", rows("select RSA_TITEL from rls_shop_article_import where"
        + " RSA_RLS_ID = 'F-1'").get(0));
  }

  @Test
  public void importReplacesTheLiveArticlesOnly() throws Exception {
    // Importing with nothing preimported answers with an error key.
    assertEquals("$adminMsg.get('rls_import_shop_error_no_preimport')",
        api.importShopData("XWiki.admin", "a"));
    // Seeds one live category per main category, plus one shop article and one book told apart by
    // the sign of RSA_ID.
    execute("insert into rls_shop_category values ('Alt', 'ah1', 'de', 'Alt'),"
        + " ('Romane', 'doc1', 'de', 'Romane')");
    execute("insert into rls_shop_article (RSA_ID, RSA_RLS_ID, RSA_LANG) values (5, 'OLD', 'de'),"
        + " (-5, 'BOOK', 'de')");
    Document doc = attachCsv("articles.csv", "UTF-8", csv(ARTICLES));
    api.preimportShopFile(doc, "articles.csv", "UTF-8", 9, "a", true);

    // Importing type "a" replaces the ah1 categories and the positive-id articles. The 6 new
    // categories plus the kept Romane make 7, and the 12 new articles plus the kept BOOK make 13.
    // The preimported rows are consumed.
    assertEquals("", api.importShopData("XWiki.admin", "a"));
    assertEquals(7, count("rls_shop_category"));
    assertEquals(0, count("rls_shop_category where RSC_KATEGORIE = 'Alt'"));
    assertEquals(13, count("rls_shop_article"));
    assertEquals(1, count("rls_shop_article where RSA_RLS_ID = 'BOOK'"));
    assertEquals("0", api.getNrOfPreimported("XWiki.admin", "s"));
  }

}
