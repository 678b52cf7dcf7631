/*
 * Turns parsed course rows into one multi-row INSERT for rls_courses_import. Every cell is bound
 * through the inherited params list, and only the generated id and the weekday number are written
 * inline. converteToSQL pads rows to nine cells and picks one language for the whole sheet with
 * guessLanguage. It then maps each row's two-letter day prefix to 0 (Monday) through 6 (Sunday)
 * using that language's table in days.
 */
package com.evvavo.importer.converters;

import com.evvavo.importer.InputFormatException;
import com.evvavo.importer.utils.DataUtil;
import com.xpn.xwiki.XWikiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RLSCourseConverter converts InsertionData for rls_course_import to SQLQueries.
 * It does language guessing (de, fr, it).
 */

public class RLSCourseConverter extends Converter {

    /**
     * Static and never reset, so ids keep rising across instances and calls within the process.
     */
    private static int id = 0;
    private Map<String,Integer>[] days;
    private XWikiContext context;
    
    @SuppressWarnings("unchecked")
    public RLSCourseConverter (XWikiContext context) {
        this.context = context;
        
        // Indexes 0, 1 and 2 are the German, French and Italian tables. The same prefix can mean
        // different days, e.g. "Di" is 1 in German but 6 in French, which is why the language is
        // fixed before any mapping.
        days = new Map[3];
        
        //de
        days[0] = new HashMap<String,Integer>();
        days[0].put("Mo",0);
        days[0].put("Di",1);
        days[0].put("Mi",2);
        days[0].put("Do",3);
        days[0].put("Fr",4);
        days[0].put("Sa",5);
        days[0].put("So",6);
        
        //fr
        days[1] = new HashMap<String,Integer>();
        days[1].put("Lu",0);
        days[1].put("Ma",1);
        days[1].put("Me",2);
        days[1].put("Je",3);
        days[1].put("Ve",4);
        days[1].put("Sa",5);
        days[1].put("Di",6);
        
        //it
        days[2] = new HashMap<String,Integer>();
        days[2].put("Lu",0);
        days[2].put("Ma",1);
        days[2].put("Me",2);
        days[2].put("Gi",3);
        days[2].put("Ve",4);
        days[2].put("Sa",5);
        days[2].put("Do",6);
    }
    
    /* (non-Javadoc)
     * @see com.evvavo.importer.converters.Converter#converteToSQL(java.util.List, boolean)
     */
    @Override
    public String converteToSQL(List<String[]> data, boolean hasTitleRow) throws InputFormatException {
        // a spreadsheet row ends at its last filled cell
        data = new DataUtil().guaranteeLength(data, 9);
        // Chosen once before the loop, so every row is read with this single table.
        int language = guessLanguage(data, hasTitleRow);
        String sql = "INSERT INTO rls_courses_import (CC_ID, CC_ZIP, CC_CITY, CC_LOCATION, CC_DAY," +
            " CC_FROM_TIME, CC_TO_TIME, CC_COURSE_ID, CC_COURSE_TYPE, CC_COURSE_CATEGORY, CC_IMPORTER) VALUES\n";

        boolean isFirst = true;
        int rowNr = 1;
        for (String[] row : data) {
            boolean emptyRow = true;
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null && row[i].trim().length() > 0) {
                    emptyRow = false;
                    break;
                }
            }
            // The else branch skips the title row and blank rows alike, and clears the flag at the
            // first row it skips.
            if (!hasTitleRow && !emptyRow) {
                String sqlRow = "";
                // The separator goes before each row but the first, so no trailing comma remains.
                if (!isFirst) {
                    sqlRow += ",\n";
                } else {
                    isFirst = false;
                }
    
                String dayShort = "";
                try {
                    // A day cell shorter than two characters is reported as a wrong date. rowNr is
                    // 1-based and counts every row, including title and blank ones.
                    dayShort = row[3].substring(0,2);
                } catch (StringIndexOutOfBoundsException s) {
                    throw new InputFormatException("$adminMsg.get('rls_import_course_wrong_date', [\'" + rowNr + "\'])", row);
                }
                if (!days[language].containsKey(dayShort)) {
                    throw new InputFormatException("$adminMsg.get('rls_import_course_wrong_date', [\'" + rowNr + "\'])", row);
                }
                String day = days[language].get(dayShort).toString();
                // Values must be bound in column order, because each param call appends to params
                // exactly where its ? appears.
                sqlRow += "(" + (id++) + "," + param(params, row[0]) + "," + param(params, row[1]) +
                        "," + param(params, row[2]) + ",";
                sqlRow += day + "," + param(params, row[4]) + "," + param(params, row[5]) + ",";
                sqlRow += param(params, row[6]) + "," + param(params, row[7]) + "," + 
                        param(params, row[8]) + "," + param(params, context.getUser()) + ")";
                sql += sqlRow;
            } else {
                hasTitleRow = false;
            }
            rowNr++;        
        }
        sql += ";";
        
        return sql;
    }

    /**
     * Returns 0, 1 or 2. A prefix unique to one language decides at once: Mo, Mi, Fr or So mean
     * German, Je French, Gi Italian. Lu, Ma, Me or Ve rule out German, Di rules out Italian and Do
     * rules out French, and a single remaining candidate wins. For example, rows starting "Di"
     * then "Lu" remove Italian, then German, giving French (1). If candidates remain after all
     * rows, the lowest index left is returned.
     */
    private int guessLanguage(List<String[]> data, boolean hasTitleRow) {
        List<Integer> potentialLangs = new ArrayList<Integer>();
        potentialLangs.add(0);
        potentialLangs.add(1);
        potentialLangs.add(2);
        for(String[] row : data) {
            if (row[3].length() < 2) {
                // blank rows and short days tell no language
                continue;
            }
            String lang = row[3].substring(0,2);
            if (lang.equals("Mo") || lang.equals("Mi") || lang.equals("Fr") || lang.equals("So")) {
                return 0;
            } else if (lang.equals("Je")) {
                return 1;
            } else if (lang.equals("Gi")) {
                return 2;
            } else if (lang.equals("Lu") || lang.equals("Ma") || lang.equals("Me") || lang.equals("Ve")) {
                if (potentialLangs.contains(0)) { 
                    potentialLangs.remove((Integer)0);
                }
            }
            if (lang.equals("Di")) {
                if (potentialLangs.contains(2)) { 
                    potentialLangs.remove((Integer)2);
                }
            }
            if (lang.equals("Do")) {
                if (potentialLangs.contains(1)) { 
                    potentialLangs.remove((Integer)1);
                }
            }
            if (potentialLangs.size() == 1) {
                Iterator<Integer> it = potentialLangs.iterator();
                if (it.hasNext()) {
                    return it.next();
                }
            }
        }
        Iterator<Integer> it = potentialLangs.iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return 0;
    }  
}
