package com.evvavo.cxml.commands;

/**
 * Stops a command; BaseCommand.run answers with its status code and message.
 */
public class CxmlException extends Exception {

    private static final long serialVersionUID = 1L;

    private int statusCode;

    public CxmlException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
