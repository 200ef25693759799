package com.solrebex.countrypicker;

/**
 * The interface to be implemented by any class that wants to be notified of the country that the user
 * picked.
 */

public interface CountryPickerListener {
  /**
   * Called with the picked country's name and code.
   */
  public void onSelectCountry(String name, String code);
}
