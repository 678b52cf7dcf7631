/*
 * Holds nothing yet, because the constructor ignores the address element it receives.
 */
package com.evvavo.cxml;

import org.jdom.Element;

public class AddressData {

  public AddressData(Element addressElement) {
    super();
  }

}
