/*
 * Contract for a time zone picker: full and partial name lists, name-to-id lookup and selected
 * positions.
 */
package com.evlarix.veri.misc;

import java.util.List;
import java.util.TimeZone;

public interface TimeZoneProvider {

  String getZoneId(String itemAtPosition);

  List<String> getZoneNames();

  void setTimeZone(TimeZone timeZone);

  boolean isOtherIndex(int i);

  List<String> getDisplayNames();

  int getSelectedIndex();

  int getPartialIndex();
}
