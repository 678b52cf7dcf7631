/*
 * Reads delimited text one line at a time, splits each line at every comma and joins quoted fields
 * back together. A piece that starts with an odd run of quotes opens a field; later pieces are
 * added with "," or, across a line end, "\n", until a piece ends with an odd run of quotes. token,
 * tokens, k and innerToken keep their values across lines, so a row is emitted only once no field
 * is open. Each finished row is copied into a String[nrOfColumns]; a count mismatch throws
 * InputFormatException carrying a message template and that partial row.
 */
package com.evvavo.importer.parsers;

import com.evvavo.importer.InputFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Splits lines on commas and rejoins quoted fields that hold commas or span lines. Rows whose
 * field count differs from nrOfColumns are rejected.
 */
public class CSVParser
  extends Parser
{
	
  private static Log mLogger = LogFactory.getFactory().getInstance(CSVParser.class);

  private int nrOfColumns = 100;
  
  /**
   * nrOfColumns is both the length of every returned row and the exact field count each row must
   * have.
   */
  public CSVParser(int nrOfColumns)
  {
    this.nrOfColumns = nrOfColumns;
  }
  
  /**
   * @see com.evvavo.importer.parsers.Parser#parseReader(java.io.InputStream,
   *      java.lang.String)
   */
  @Override
  public List<String[]> parseReader(InputStream in, String encoding)
      throws IOException, InputFormatException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
    List<String[]> sourceData = new ArrayList<String[]>();
    // innerToken is true while a quoted field is open; linebreak marks the first piece of a new
    // line inside it, so that piece is joined with "\n" rather than ",".
    boolean innerToken = false;
    boolean linebreak = false;
    String token = null;
    List<String> tokens = null;
    String line;
    int rowNr = 0;
    int k = 0;
		while ((line = readLine(reader)) != null) {
			rowNr++;
      // A positive limit keeps trailing empty fields: "a,b," gives three pieces, where the default
      // limit would drop the last one.
      String[] lineTokens = line.split(",", 10000);
      if(innerToken) {
        linebreak = true;
      } else {
        token = "";
        k = 0;
        tokens = new ArrayList<String>();
      }
      for(int i=0;i<lineTokens.length;i++) {
        // While a field stays open its slot k already exists, so it is overwritten rather than
        // added again; each field uses exactly one slot.
        if(tokens.size() != k) {
          tokens.set(k,"");
        } else {
          tokens.add(k,"");
        }
        if(innerToken) {
          if(linebreak) {
            token += "\n"+replaceChars(lineTokens[i]);
            linebreak = false;
          } else
            token += ","+replaceChars(lineTokens[i]);
          // An odd run of trailing quotes closes the field and the last quote is cut off: "a then
          // b" yields a,b".
          int m = countQuotes(token, false);
          // The closing test is a trailing run of odd length, and the final character is removed.
          if(!(m%2==0)) {
            token = token.substring(0, (token.length()-1));
            tokens.set(k, token);
            k += 1;
            innerToken = false;
          }
        } else {
          token = replaceChars(lineTokens[i]);
          // An even leading run, including zero, means an unquoted or balanced piece, which is
          // stored unchanged.
          int m = countQuotes(token, true);
          if(m%2==0) {
            tokens.set(k, token);
            k += 1;
          } else if((token.length() > 1) && (token.endsWith("\"") ) && (!token.endsWith("\\\""))) {
            token = token.substring(1, (token.length()-1));
            tokens.set(k, token);
            k += 1;
          } else {
            // quoted token continues in the next comma separated part
            token = token.substring(1);
            innerToken = true;
          }
        }
      }
      if(!innerToken) {
        // Slots with no field stay null.
        String[] finalTokens = new String[nrOfColumns];
        for(int i=0;i<tokens.size();i++) {
          try {
            finalTokens[i] = tokens.get(i);
          } catch(ArrayIndexOutOfBoundsException e) {mLogger.error(e);};
        }
        // Fields beyond nrOfColumns fail the copy above and are only logged; they are listed
        // here instead.
        String overlong = "";
        if(nrOfColumns < tokens.size()) {
          for(int m=nrOfColumns;m<tokens.size();m++) {
            if(overlong.length() > 0)
              overlong += ", ";
            overlong += "\""+tokens.get(m)+"\"";
          }
          // rowNr counts lines, so a field spanning lines reports its last line.
          String errMsg = "$adminMsg.get('import_csv_row_long', ['"+rowNr+"', '"+overlong+"'])";
          throw new InputFormatException(errMsg, finalTokens);
        }
        // For example, 16 expected columns and 14 fields gives nrMissing 2.
        if(nrOfColumns > tokens.size()) {
          int nrMissing = nrOfColumns - tokens.size();
          String errMsg = "$adminMsg.get('import_csv_row_short', ['"+rowNr+"', '" + nrMissing + "'])";
          throw new InputFormatException(errMsg, finalTokens);
        }
        sourceData.add(finalTokens);
      }
		}
    return sourceData;
  }
  
  /**
   * Returns null only at end of input with nothing read, so a last line without a terminator is
   * still returned and an empty line gives "".
   */
  private String readLine(Reader in) throws IOException
  {
    String result = "";
    int ch = in.read();

    // CR (13), LF (10) and CR LF each end a line.
    while ((ch >= 0) && (ch != 13) && (ch != 10)) {
      result += (char) ch;
      ch = in.read();
    }
    if (ch == 13) {
      // After a CR, one character is peeked; it is pushed back unless it is the LF of a CR LF
      // pair.
      in.mark(1);
      if (in.read() != 10) {
        in.reset();
      }
    }
    if ((result.length() == 0) && (ch < 0)) {
      result = null;
    }
    return result;
  }

  /**
   * With start set, counts the run of quotes at the beginning; otherwise the run at the end. """
   * counts 3 from the end, because nr stops at -1.
   */
  private int countQuotes(String token, boolean start)
  {
    int nr = 0;
    if(start) {
      while((token.length() > 0) && (nr < token.length())  
          && (token.charAt(nr) == '"'))
        nr += 1;
    } else{
      nr = token.length()-1;
      while((token.length() > 0) && (nr >= 0) 
          && (token.charAt(nr) == '"'))
        nr -= 1;
      nr = (token.length()-1)-nr;
    }
    return nr;
  }

  /**
   * Doubled quotes become \" so they are not taken as field quotes. An odd leading run longer than
   * one first turns """x into "\"x, which then opens a field whose text starts with an escaped
   * quote.
   */
  private String replaceChars(String str)
  {
    int nr = countQuotes(str, true);
    if((nr%2 == 1) && (nr > 1))
      str = str.replaceFirst("\"\"\"", "\"\\\"");
    str = str.replace("\"\"", "\\\"").replace("\ufffd", "'").replace("\ufffd", "-");
    return str;
  }
}
