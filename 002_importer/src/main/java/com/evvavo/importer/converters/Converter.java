package com.evvavo.importer.converters;

import com.evvavo.importer.InputFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts a list of string[] to SQL statements. Values are bound to ? placeholders,
 * not written into the statement.
 * 
 */

public abstract class Converter {
    
    /**
     * The values of the placeholders of the statement converteToSQL returns, in their order.
     */
    protected List<String> params = new ArrayList<String>();
    
    public List<String> getParams() {
        return params;
    }
    
    /**
     * Adds the value to the statement's values and gives its placeholder.
     */
    protected String param(List<String> values, String value) {
        values.add(value);
        return "?";
    }
    
    public abstract String converteToSQL(List<String[]> data, boolean hasTitleRow) throws InputFormatException;
    
}
