package com.xpn.xwiki;

/**
 * Stand-in for the XWiki platform's exception, with the module and error codes the plug-ins use.
 */
public class XWikiException extends Exception {

  private static final long serialVersionUID = 1L;

  public static final int MODULE_XWIKI_STORE = 3;

  public static final int ERROR_XWIKI_STORE_HIBERNATE_SEARCH = 3223;

  public static final int ERROR_XWIKI_STORE_HIBERNATE_LOADING_ATTACHMENT = 3221;

  private int module;
  private int code;

  public XWikiException(int module, int code, String message, Throwable e) {
    super(message, e);
    this.module = module;
    this.code = code;
  }

  @Override
  public String getMessage() {
    return "Error number " + code + " in " + module + ": " + super.getMessage();
  }

}
