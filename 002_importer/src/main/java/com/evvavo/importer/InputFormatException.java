/*
 * Carries one or more import error messages, each paired by position with the row of cells it
 * concerns, and renders them all as one text. The constructors and addException fill two
 * index-aligned lists. getMessage walks the messages and reads the row at the same index, so both
 * lists must always grow together.
 */
package com.evvavo.importer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InputFormatException extends Exception {

    private static final long serialVersionUID = 1L;
    
    private List<String> messages;
    private List<String[]> affectedData;
    
    public InputFormatException(String[] messages, String[][] affectedData) {
        initInputFormatException(messages, affectedData);
    }

    public InputFormatException(List<String> message, List<String[]> affectedData) {
    	this.messages = message;
    	this.affectedData = affectedData;
    }
    
    public InputFormatException(String message, String[] affectedData) {
        initInputFormatException(new String[] {message}, new String[][]{affectedData});
    }
    
    /**
     * A null row keeps the two lists aligned, and getMessage then prints no data line for this
     * message.
     */
    public InputFormatException(String message) {
    	messages = new ArrayList<String>();
        messages.add(message);
        affectedData = new ArrayList<String[]>();
        affectedData.add(null);
    }

    /**
     * Copies both arrays in order, so messages[i] stays paired with affectedData[i].
     */
    private void initInputFormatException(String[] messages, String[][] affectedData) {
        this.messages = new ArrayList<String>();
        for (int i = 0; i < messages.length; i++) {
            this.messages.add(messages[i]);
        }
        this.affectedData = new ArrayList<String[]>();
        for (int i = 0; i < affectedData.length; i++) {
            this.affectedData.add(affectedData[i]);
        }
    }
    
    public void addException(String message, String[] data) {
        messages.add(message);
        affectedData.add(data);
    }

    @Override
    public String getMessage() {
        String errorString = "";
        int i = 0;
        Iterator<String> iter = messages.iterator();
        while (iter.hasNext()) {
            // Each entry ends with a blank line. For example, message "bad" with row {"a","b"}
            // adds bad, a newline, ["a", "b"], then two newlines.
            errorString += iter.next();
            if (affectedData.get(i) != null) {
                errorString +=  "\n" + getAffectedData(affectedData.get(i));
            }
            errorString += "\n\n";
            ++i;
        }
        return errorString;
    }

    private String getAffectedData(String[] data) {
        String dataRow = "[";
        for (int i = 0; i < data.length; ++i) {
            if (i > 0) {
                dataRow += ", ";
            }
            dataRow += "\"" + data[i] + "\"";
        }
        dataRow += "]";
        return dataRow;
    }
}
