package com.evvavo.cxml.priceoperations;

import com.xpn.xwiki.objects.BaseObject;

abstract class NumberOperator extends IPriceOperator {

  NumberOperator(BaseObject rule) {
    super(rule);
  }

  double getNumber(String stringValue) {
    // Text that isNumber rejects, such as "1e5" or " 1", counts as 0, the same as a real zero.
    if (isNumber(stringValue)) {
      return Double.parseDouble(stringValue);
    }
    return 0;
  }

  // signed decimal, a leading or trailing decimal point is allowed
  boolean isNumber(String stringValue) {
    return stringValue.matches("[+-]?\\d*(\\d|\\d\\.|\\.\\d){1}\\d*");
  }

}
