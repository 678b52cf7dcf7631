package com.evvavo.importer.converters;

import com.evvavo.importer.InputFormatException;
import com.evvavo.importer.utils.DataUtil;
import com.xpn.xwiki.XWikiContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RLSShopArticleConverter extends Converter {
    private final String[] lang = {"\'de\'", "\'fr\'", "\'it\'"};
    private static Integer artId = 0;
    
    private String[] readingArticle = new String[3];
    private XWikiContext context;
    private String categorySQL = "INSERT INTO rls_shop_category_import (RSC_KATEGORIE, RSC_HAUPTKATEGORIE," +
            " RSC_LANG, RSC_BEZEICHNUNG, RSC_IMPORTER) VALUES\n";
    private String articleSQL = "INSERT INTO rls_shop_article_import (RSA_ID, RSA_RLS_ID, RSA_KATEGORIE," +
            " RSA_LANG, RSA_PREIS, RSA_TITEL, RSA_BEZEICHNUNG, RSA_IMPORTER) VALUES\n";
    private Set<String> existingCategories;
    private List<String> categoryParams = new ArrayList<String>();
    
    public RLSShopArticleConverter (XWikiContext context) {
        this.context = context;
        this.existingCategories = new HashSet<String>();
    }
    
    @Override
    public String converteToSQL(List<String[]> srcData, boolean hasTitleRow) throws InputFormatException {
        List<String[]> sourceData = new DataUtil().guaranteeLength(srcData, 9);
        String readingCategory = "";
        String[] encounteredTitles = {",", ",", ","};
        
        boolean firstCategory = true;
        boolean firstArticle = true;
        for (String[] dataRow : sourceData) {
            boolean emptyRow = true;
            for (int i = 0; i < dataRow.length; i++) {
                if (dataRow[i] != null && dataRow[i].trim().length() > 0) {
                    emptyRow = false;
                    break;
                }
            }
            if (!hasTitleRow && !emptyRow) {
                if (dataRow[0].equals("") && !dataRow[1].equals(readingCategory)) {
                    if (!firstCategory) {
                        categorySQL += ",\n";
                    } else {
                        firstCategory = false;
                    }
                    readingCategory = dataRow[1];
                    categorySQL += buildShopCategorySQL(dataRow);
                    encounteredTitles = new String[]{",", ",", ","};
                } else if (!encounteredTitles[0].contains("," + dataRow[2] + ",")
                        && !encounteredTitles[1].contains("," + dataRow[4] + ",")
                        && !encounteredTitles[2].contains("," + dataRow[6] + ",")) {
                    if (!firstArticle) {
                        articleSQL += ",\n";
                    } else {
                        firstArticle = false;
                    }
                    if (!dataRow[2].equals("")) {
                        encounteredTitles[0] += dataRow[2] + ",";
                    }
                    if (!dataRow[4].equals("")) {
                        encounteredTitles[1] += dataRow[4] + ",";
                    }
                    if (!dataRow[6].equals("")) {
                        encounteredTitles[2] += dataRow[6] + ",";
                    }
                    articleSQL += buildShopArticleSQL(dataRow);
                } else {
                    throw new InputFormatException("$adminMsg.get('rls_import_shop_title_not_unique')", dataRow);
                }
            } else {
                hasTitleRow = false;
            }
        }
        return categorySQL + ";\n\n" + articleSQL + ";";
    }

    private String buildShopCategorySQL(String[] dataRow) throws InputFormatException {
        if (existingCategories.contains(dataRow[1])) {
            throw new InputFormatException("$adminMsg.get('rls_import_shop_article_category_not_unique', [\'"
                    + dataRow[1] + "\'])", dataRow);
        }
        existingCategories.add(dataRow[1]);
    	if (dataRow[0].equals("") && dataRow[8].equals("")) {
            String row = "";
            for (int i = 0; i < lang.length; i++) {
                if (i > 0) {
                    row += ",";
                }
                row += "(" + param(categoryParams, dataRow[1]) + ",\'ah1\'," + lang[i] + ","
                        + param(categoryParams, dataRow[2 * (i + 1)]) + ","
                        + param(categoryParams, context.getUser()) + ")";
            }
            return row;
        } else {
            throw new InputFormatException("$adminMsg.get('rls_import_shop_error_in_row')", dataRow);
        }
    }
    
    private String buildShopArticleSQL(String[] dataRow) {
        String row = "";
        for (int i = 0; i < lang.length; i++) {
            if (i > 0) {
                row += ",";
            }
            String title = dataRow[2 * ( i + 1)];
            if (!title.equals("")) {
                title = title.replaceAll("[\\r\\n\\t\\u000B]", " ");
                readingArticle[i] = title;
            }
            // the placeholders are added in the order of the statement
            row +="(" + (artId++) + "," + getValueOrNull(dataRow[0]) + param(params, dataRow[1])
                    + "," + lang[i] + "," + getValueOrNull(dataRow[8]);
            row += param(params, readingArticle[i]) + "," + param(params, dataRow[2 * (i + 1) + 1])
                    + "," + param(params, context.getUser()) + ")";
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
