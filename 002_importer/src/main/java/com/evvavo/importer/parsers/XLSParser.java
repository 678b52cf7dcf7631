/*
 * Reads an Excel workbook through jxl, using the given encoding, and joins the rows of all sheets
 * in sheet order into one list. Each cell becomes its display text from getContents. A jxl format
 * error is logged and raised again as InputFormatException with the library's message.
 */
package com.evvavo.importer.parsers;

import com.evvavo.importer.InputFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XLSParser
  extends Parser
{

  private static Log mLogger = LogFactory.getFactory().getInstance(XLSParser.class);

  /**
   * @see com.evvavo.importer.parsers.Parser#parseReader(java.io.InputStream,
   *      java.lang.String)
   */
  @Override
  public List<String[]> parseReader(InputStream in, String encoding)
      throws IOException, InputFormatException
  {
    List<String[]> parsedData = new ArrayList<String[]>();
    Workbook workbook = null;
    try {
      WorkbookSettings ws = new WorkbookSettings();
      ws.setEncoding(encoding);
      workbook = Workbook.getWorkbook(in, ws);
    } catch (BiffException e) {
      mLogger.error(e);
      throw new InputFormatException(e.getMessage());
    }

    for (int i = 0; i < workbook.getSheets().length; i++) {
      Sheet sheet = workbook.getSheets()[i];

      for (int k = 0; k < sheet.getRows(); k++) {
        Cell[] row = sheet.getRow(k);
        // The row length is the number of cells jxl returns for that row, so rows can differ in
        // length and are not padded; SGRMemberConverter reads any missing index as empty.
        String[] parsedRow = new String[row.length];
        for (int m=0; m < row.length; m++) {
          parsedRow[m] = row[m].getContents();
          mLogger.debug("row "+m+" content: "+parsedRow[m]);
        }
        parsedData.add(parsedRow);
      }
    }
    workbook.close();
    return parsedData;
  }

}
