/*
 * Turns parsed import rows into one multi-row INSERT statement for the sgr_member_import table,
 * returned as a single string. Each data row becomes one value tuple: a running id, sixteen cells
 * read by position, and the current user taken from the context. formateStr, showInIndex and
 * quoteLiteral turn each cell into a SQL literal. If the input holds no data rows, the result is
 * the header followed directly by ";".
 */
package com.evvavo.importer.converters;

import com.evvavo.importer.InputFormatException;
import com.xpn.xwiki.XWikiContext;

import java.util.List;

public class SGRMemberConverter
  extends Converter
{

  /**
   * Source of the user name written into SM_IMPORTER for every tuple.
   */
  XWikiContext context;

  public SGRMemberConverter(XWikiContext context)
  {
    this.context = context;
  }

  @Override
  public String converteToSQL(List<String[]> data, boolean hasTitleRow)
    throws InputFormatException
  {
    String sqlHead = "INSERT INTO sgr_member_import (SM_ID, SM_NAME, SM_FIRSTNAME, SM_ADDITION, SM_ADDRESS, SM_POBOX, SM_ZIP, SM_CITY, SM_REGION, SM_PHONE, SM_FAX, SM_EMAIL, SM_WEBPAGE, SM_COUNTRY, SM_SGR, SM_IN_INDEX, SM_USER_GROUP, SM_IMPORTER) VALUES";
    String sqlMain = "";

    InputFormatException exception = null;

    // Only data rows advance the id, so the first data row gets 0 even when a title row comes
    // before it.
    int id = 0;
    for (String[] row : data) {
      // hasTitleRow works as a one-shot flag: it is cleared after the first row is skipped, so
      // every later row is converted.
      if (!hasTitleRow) {
        // Commas go only between tuples, so no comma is left before the closing ";".
        if (sqlMain.length() > 0) {
          sqlMain += ",";
        }
        sqlMain += "\n  (";

        // Values must follow the column order of sqlHead, 18 in all: id, cells 0 to 13, cell 14 as
        // the SM_IN_INDEX flag, cell 15, then the importer.
        sqlMain += id + "," + formateStr(row, 0) + "," + formateStr(row, 1) + "," + formateStr(row, 2) + ",";
        sqlMain += formateStr(row, 3) + "," + formateStr(row, 4) + ",";
        sqlMain += formateStr(row, 5) + "," + formateStr(row, 6) + "," + formateStr(row, 7) + ",";
        sqlMain += formateStr(row, 8) + "," + formateStr(row, 9) + ",";
        sqlMain += formateStr(row, 10) + "," + formateStr(row, 11) + ",";
        sqlMain += formateStr(row, 12) + "," + formateStr(row, 13) + ",";
        sqlMain += showInIndex(row, 14) + ",";
        sqlMain += formateStr(row, 15) + "," + quoteLiteral(String.valueOf(context.getUser()));

        sqlMain += ")";

        id++;
      } else {
        // skip the title row
        hasTitleRow = false;
      }
    }

    if (exception != null) {
      throw exception;
    }

    return sqlHead + sqlMain + ";";
  }

  /**
   * A missing or blank cell counts as empty; "j" in any case with surrounding spaces ignored gives
   * "1", and anything else gives "0".
   */
  private String showInIndex(String[] row, int i)
  {
    String resStr = "";
    String str = "";
    try {
      str = row[i];
    } catch (ArrayIndexOutOfBoundsException e) {}
    if (str.trim().equalsIgnoreCase("j")) {
      resStr = "1";
    } else {
      resStr = "0";
    }
    return resStr;
  }

  /**
   * Missing or whitespace-only cells become an unquoted NULL; otherwise each \" (the form
   * CSVParser gives to doubled quotes) becomes a plain quote before quoting, so say \"hi\" becomes
   * 'say "hi"'.
   */
  private String formateStr(String[] row, int nr)
  {
    String resStr = "";
    String str = "";
    try {
      str = row[nr];
    } catch (ArrayIndexOutOfBoundsException e) {}
    if (str.trim().length() == 0) {
      resStr = "NULL";
    } else {
      resStr = quoteLiteral(str.replace("\\\"", "\""));
    }
    return resStr;
  }

  /**
   * Backslashes are doubled, then single quotes doubled, and the result is wrapped in single
   * quotes, e.g. O'Brien becomes 'O''Brien'.
   */
  private String quoteLiteral(String str)
  {
    return "'" + str.replace("\\", "\\\\").replace("'", "''") + "'";
  }
}
