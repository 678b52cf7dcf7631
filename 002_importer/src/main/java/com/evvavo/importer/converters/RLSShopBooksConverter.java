package com.evvavo.importer.converters;

import com.evvavo.importer.InputFormatException;
import com.evvavo.importer.utils.DataUtil;
import com.xpn.xwiki.XWikiContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts data to RLS Shop Books style SQL queries.
 * 
 */
public class RLSShopBooksConverter extends Converter {
        
    private static Log mLogger = LogFactory.getFactory().getInstance(RLSShopBooksConverter.class);
    
    private static int bookId = -999999999;
    private final String[] lang = {"\'de\'", "\'fr\'", "\'it\'"};
    private String[] readingBook = new String[3];
    private String readingCategory = "";
    private boolean enteredData = false;
    private InputFormatException exception = null;
    private List<String> categoryParams = new ArrayList<String>();

    private XWikiContext context;
    private String categorySQL = "INSERT INTO rls_shop_category_import (RSC_KATEGORIE, RSC_HAUPTKATEGORIE," +
            " RSC_LANG, RSC_BEZEICHNUNG, RSC_IMPORTER) VALUES\n";
    private String articleSQL = "INSERT INTO rls_shop_article_import (RSA_ID, RSA_RLS_ID, RSA_KATEGORIE," +
    		" RSA_LANG, RSA_PREIS, RSA_TITEL, RSA_BEZEICHNUNG, RSA_IMPORTER) VALUES\n";

    public RLSShopBooksConverter (XWikiContext context) {
        this.context = context;
    }
    
    @Override
    public String converteToSQL(List<String[]> sourceData, boolean hasTitleRow) throws InputFormatException {
        sourceData = new DataUtil().guaranteeLength(sourceData, 13);
        boolean firstCategory = true;
        boolean firstArticle = true;
        String[] encounteredTitles = {",", ",", ","};
        
       for (String[] row : sourceData) {
            boolean emptyRow = true;
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null && row[i].trim().length() > 0) {
                    emptyRow = false;
                    break;
                }
            }
            if (!hasTitleRow && !emptyRow) {
                if (row[0].trim().equals("") && !row[1].trim().equals("") && !row[1].equals(readingCategory)) {
                    if (!firstCategory) {
                        categorySQL += ",\n";
                    } else {
                        firstCategory = false;
                    }
                    readingCategory = row[1];
                    categorySQL += buildShopCategorySQL(row);
                    encounteredTitles = new String[]{",", ",", ","};
                } else if (!encounteredTitles[0].contains("," + row[2] + ",")
                        && !encounteredTitles[1].contains("," + row[6] + ",")
                        && !encounteredTitles[2].contains("," + row[10] + ",")) {
                    if (!firstArticle && enteredData) {
                        articleSQL += ",\n";
                        enteredData = false;
                    } else {
                        firstArticle = false;
                    }
                    if (!row[2].equals("")) {
                        encounteredTitles[0] += row[2] + ",";
                    }
                    if (!row[6].equals("")) {
                        encounteredTitles[1] += row[6] + ",";
                    }
                    if (!row[10].equals("")) {
                        encounteredTitles[2] += row[10] + ",";
                    }
                    articleSQL += buildShopArticleSQL(row);
                } else {
                    String exeptionString = "$adminMsg.get('rls_import_shop_title_not_unique')";
                    if (exception == null) {
                        exception = new InputFormatException(exeptionString, row);
                    } else {
                        exception.addException(exeptionString, row);
                    }
                }
            } else {
                hasTitleRow = false;
            }
        }
           
       if (articleSQL.endsWith(",\n")) {
           articleSQL = articleSQL.substring(0, articleSQL.length()-2);
       }
       if (exception != null) {
           throw exception;
       }
       return categorySQL + ";\n\n" + articleSQL + ";";
    }

    private String buildShopCategorySQL(String[] dataRow) throws InputFormatException {
    	if (!dataRow[0].equals("") || !dataRow[12].equals("")) {
    		String exeptionString = "$adminMsg.get('rls_import_shop_error_in_row')";
            if (exception == null) {
                exception = new InputFormatException(exeptionString, dataRow);    		}
    		else {
                exception.addException(exeptionString, dataRow);    		}
    	}
        String row = "";
        for (int i = 0; i < lang.length; i++) {
        	if (i > 0) {
                row += ",";
            }
            row += "(" + param(categoryParams, dataRow[1]) + ",\'doc1\'," + lang[i] + ","
            		+ param(categoryParams, dataRow[2 + 4*i]) + ","
            		+ param(categoryParams, context.getUser()) + ")";
        }
        return row;
    }

    private String buildShopArticleSQL(String[] dataRow) {
        String row = "";
        for (int i = 0; i < lang.length; i++) {
            if (!dataRow[4*i + 1].equals("")) {
            	if (i > 0 && enteredData) {
            		row += ",";
            	}
	            String title = dataRow[2 + 4*i];
	            if (!title.equals("")) {
	                title = title.replaceAll("[\\r\\n\\t\\u000B]", " ");
	                readingBook[i] = title;
	            }
	            // the placeholders are added in the order of the statement
	            row +="(" + (bookId++) + "," + getValueOrNull(dataRow[4*i]) + param(params, readingCategory)
	                    + "," + lang[i] + "," + getValueOrNull(dataRow[12]);
	            row += param(params, readingBook[i]) + "," + param(params, dataRow[2 + 4*i + 1])
	                    + "," + param(params, context.getUser()) + ")";
	            enteredData = true;
            }
        }
        return row;
    }

    private String getValueOrNull(String data) {
    	String str = "NULL,";
    	if (!data.equals("")) {
    		str = param(params, data) + ",";
    	}
    	return str;
    }

    public String getCategorySQL() {
    	
        return categorySQL + ";";
    }
    
    public List<String> getCategoryParams() {
        return categoryParams;
    }
    
    public String getArticleSQL() {
    	
        return articleSQL + ";";
    }
}
