/*
 * Checks CSVParser on in-memory bytes. parse encodes the text in a charset and has the parser read
 * it back with that same charset. error expects an InputFormatException and returns its message.
 * The cases cover quoted fields, the three line endings, and rows whose cell count differs from
 * the column count.
 */
package com.evvavo.importer.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvavo.importer.InputFormatException;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class CSVParserTest {

  private static List<String[]> parse(int columns, String csv, String encoding) throws Exception {
    return new CSVParser(columns).parseReader(new ByteArrayInputStream(csv.getBytes(encoding)),
        encoding);
  }

  private static String error(int columns, String csv) throws Exception {
    try {
      parse(columns, csv, "UTF-8");
      // fail throws, so the return below is never reached.
      fail();
    } catch (InputFormatException e) {
      return e.getMessage();
    }
    return null;
  }

  @Test
  public void quotedFieldsKeepCommasQuotesAndLineBreaks() throws Exception {
    // Encoding in ISO-8859-1 and decoding with it must keep ü intact. A quoted CRLF inside a field
    // comes back as a single \n.
    List<String[]> rows = parse(3, "a,\"b,c\",d\r\n\"say \"\"hi\"\"\",\"two\r\nlines\",Zürich\r\n"
        + "\",x\",y,z\r\n", "ISO-8859-1");
    assertEquals(3, rows.size());
    assertArrayEquals(new String[] {"a", "b,c", "d"}, rows.get(0));
    // a doubled quote is kept escaped as \"
    assertArrayEquals(new String[] {"say \\\"hi\\\"", "two\nlines", "Zürich"}, rows.get(1));
    assertArrayEquals(new String[] {",x", "y", "z"}, rows.get(2));
  }

  @Test
  public void crLfAndCrLfEachEndALine() throws Exception {
    List<String[]> rows = parse(2, "a,b\rc,d\ne,f\r\ng,h", "UTF-8");
    assertEquals(4, rows.size());
    assertArrayEquals(new String[] {"c", "d"}, rows.get(1));
    assertArrayEquals(new String[] {"e", "f"}, rows.get(2));
    assertArrayEquals(new String[] {"g", "h"}, rows.get(3));
  }

  @Test
  public void rowsOfAnotherLengthAreRejected() throws Exception {
    // Row numbers count from 1. The long row is reported as row 2 together with its surplus cells
    // "d" and "e", followed by the first three cells of the row.
    assertEquals("$adminMsg.get('import_csv_row_long', ['2', '\"d\", \"e\"'])\n"
        + "[\"a\", \"b\", \"c\"]\n\n", error(3, "a,b,c\na,b,c,d,e\n"));
    // The short row is row 1, and 2 is the number of missing cells (3 columns minus 1 cell). The
    // missing cells print as null.
    assertEquals("$adminMsg.get('import_csv_row_short', ['1', '2'])\n"
        + "[\"a\", \"null\", \"null\"]\n\n", error(3, "a\n"));
  }

}
