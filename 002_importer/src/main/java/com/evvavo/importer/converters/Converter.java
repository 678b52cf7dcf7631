package com.evvavo.importer.converters;

import com.evvavo.importer.InputFormatException;

import java.util.List;

/**
 * This class converts a list of string[] to SQL statements.
 * 
 */

public abstract class Converter {
    
    public abstract String converteToSQL(List<String[]> data, boolean hasTitleRow) throws InputFormatException;
    
}
