package com.evvavo.importer.writers;

import com.evvavo.importer.InputFormatException;

import java.util.List;

/**
 * This class writes the statements a converter built.
 * 
 */
public abstract class Writer {

    public abstract void writeWriter(String sql, List<String> params) throws InputFormatException;

}
