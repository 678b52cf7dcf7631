package com.evvavo.importer;

import com.evvavo.importer.parsers.CSVParser;
import com.evvavo.importer.parsers.Parser;
import com.evvavo.importer.parsers.XLSParser;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the entry point to import the data. It dispatches the call to the parsers.
 */
public class Importer {

    private static Log mLogger = LogFactory.getFactory().getInstance(Importer.class);

    public boolean hasTitleRow;
    public int nrOfColumns = 20;
    String encoding = "UTF-8";
    

    public Importer(){
        hasTitleRow = false;
    }
    
    /**
     * Parses a CSV attachment of the given document
     * 
     * @param doc
     * @param filename
     * @param context
     * @throws InputFormatException 
     */
    public List<String[]> importCSV(
            XWikiDocument doc, String filename, XWikiContext context) throws InputFormatException {
        return parseFile(doc, filename, new CSVParser(nrOfColumns), context);      
    }
    
    /**
     * Parses a XLS attachment of the given document
     * 
     * @param doc
     * @param filename
     * @param context
     * @throws InputFormatException 
     */
    public List<String[]> importXLS(
            XWikiDocument doc, String filename, XWikiContext context) throws InputFormatException {
        return parseFile(doc, filename, new XLSParser(), context);
    }
    
    /**
     * Parses an attachment of the given document with the given parser
     * @param doc
     * @param parser
     */
    private List<String[]> parseFile(XWikiDocument doc, String filename, Parser parser, XWikiContext context) throws InputFormatException {              
        mLogger.debug("doc: " + doc.getFullName() + ", filename: " + filename + " parser: " + parser.getClass() + ", encoding: " + encoding);  
        XWikiAttachment file = new XWikiAttachment(doc, filename);
        mLogger.debug("attachment: " + (file!=null ? file.getFilename() : "null"));
        List<String[]> parsedData = null;
        try {
            parsedData = parser.parseReader(new ByteArrayInputStream(file.getContent(context)), encoding);
        } catch (InputFormatException ife) {
            throw new InputFormatException("$adminMsg.get(\'import_wrong_file_format\')\n" + ife.getMessage());
        } catch (IOException e) {
            mLogger.error(e);
            throw new InputFormatException("$adminMsg.get(\'import_io_exception\')\n" + e.getMessage());
        } catch (XWikiException xe) {
            mLogger.error(xe);
            throw new InputFormatException("$adminMsg.get(\'import_xwiki_exception\')\n" + xe.getMessage());
        }
        return parsedData;
    }

    public void setHasTitleRow(boolean hasTitleRow) {
        this.hasTitleRow = hasTitleRow;
    }

    public void setNrOfColumns(int nrOfColumns) {
        this.nrOfColumns = nrOfColumns;
    }

    public void setEncoding(String encoding){
        this.encoding = encoding;
    }
}
