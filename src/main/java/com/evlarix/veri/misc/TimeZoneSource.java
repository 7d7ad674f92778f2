/*
 * Contract for a time-zone chooser: full and partial label lists, their selected positions, and
 * lookup from a label to its zone id.
 */
package com.evlarix.veri.misc;

import java.util.List;
import java.util.TimeZone;

public interface TimeZoneSource {
    int getPartialIndex();
    String getZoneId(String zone);
    void setTimeZone(TimeZone tz);
    boolean isOtherIndex(int index);
    List<String> getLabels();
    int getSelectedIndex();
    List<String> getPartialLabels();
}
