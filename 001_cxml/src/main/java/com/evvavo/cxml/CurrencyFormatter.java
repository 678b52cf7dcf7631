package com.evvavo.cxml;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Formats amounts for one language and country with the ISO currency code in place of the local
 * symbol.
 */
public class CurrencyFormatter {

  // one instance per language and country
  private static HashMap<String, CurrencyFormatter> instanceMap = new HashMap<String, CurrencyFormatter>();

  private Locale locale;
  private DecimalFormat decimalNumberFormat;

  private CurrencyFormatter(String language, String country) {
    locale = new Locale(language, country);
    decimalNumberFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
    switchToInternationalCurrencySymbol();
  }

  /**
   * @param language
   * @param country
   * @return an instance of the CurrencyFormatter for the given language and country.
   */
  public static synchronized CurrencyFormatter getInstance(String language, String country) {
    // The key is upper-cased, so "de","ch" and "DE","CH" share one formatter.
    if (!instanceMap.containsKey(getInstanceMapKey(language, country))) {
      instanceMap.put(getInstanceMapKey(language, country), new CurrencyFormatter(language,
          country));
    }
    return instanceMap.get(getInstanceMapKey(language, country));
  }

  private static String getInstanceMapKey(String language, String country) {
    // Country comes first: language "de" with country "ch" gives "CH-DE". A null argument throws a
    // NullPointerException here.
    return country.toUpperCase() + "-" + language.toUpperCase();
  }

  /**
   * build a string that represents the given double value in the current currency format.
   * 
   * @param numValue
   * @return a clear text representation of the given double value in the given currency format.
   */
  public synchronized String formatCurrency(double numValue) {
    // The symbol already ends in a space, so a pattern that adds its own space would give two.
    // They are collapsed to one.
    return decimalNumberFormat.format(numValue).replaceAll("  ", " ");
  }

  /**
   * this internal function alters the given decimal format-pattern, so that the ISO code of the
   * given country will be used instead of a country specific currency symbol. e.g. 'CHF' instead of
   * 'Fr.'
   */
  private void switchToInternationalCurrencySymbol() {
    DecimalFormatSymbols dfs = decimalNumberFormat.getDecimalFormatSymbols();
    // append a Space charakter so it will be more likely to be sperated by
    // normal systems (e.g. words in a browser)
    String overwriteSymbol = dfs.getInternationalCurrencySymbol() + " ";
    // getDecimalFormatSymbols returns a copy, so the change only takes effect once it is set back.
    dfs.setCurrencySymbol(overwriteSymbol);
    decimalNumberFormat.setDecimalFormatSymbols(dfs);
  }

}
