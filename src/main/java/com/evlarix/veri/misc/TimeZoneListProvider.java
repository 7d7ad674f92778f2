/*
 * Builds the two time zone lists a picker shows, reading both from app assets each time
 * setTimeZone is called. The full list holds offset labels of the form (GMT+05:30) Kolkata, one
 * for each zone id line in timezones.txt. The partial list holds country names from
 * timezones_partial.txt followed by a final Other entry. One shared map turns any shown label or
 * country back into its zone id, and the two selected indexes mark where the current zone appears
 * in each list.
 */
package com.evlarix.veri.misc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneListProvider implements TimeZoneProvider {

  Context context;
  TimeZone timeZone;

  /**
   * Shared by full labels and country names; a repeated name keeps the id from its last line.
   */
  Map<String, String> idByName;
  List<String> partialNames;
  List<String> names;
  /**
   * -1 means no match yet; setTimeZone ends by falling back to Other or to the first entry.
   */
  private int partialSelectedIndex = -1;
  private int selectedIndex = -1;


  public TimeZoneListProvider(Context context) {
    this.context = context;
    idByName = new HashMap<>();
    partialNames = new ArrayList<>();
    names = new ArrayList<>();
  }

  /**
   * Get the {@code timeZone} formatted as a simple human-readable label.
   * <p>
   * Example outputs: {@code (GMT-08:00) Los Angeles};
   *
   * @param calendar
   *          supplies the time at which the offset is taken
   * @param timeZone
   *          the time zone id to format
   * @return the label
   */
  private String formatZoneLabel(final Calendar calendar, final String timeZone) {
    // The offset is taken at the calendar's instant, so daylight saving is included. For -12600000
    // ms, division gives -3 hours and -210 minutes; Java's % keeps the sign, so -210 % 60 is -30,
    // and abs with the sign prefix yields (GMT-03:30).
    int totalOffset = TimeZone.getTimeZone(timeZone).getOffset(calendar.getTimeInMillis());
    String sign = (totalOffset >= 0) ? "+" : "-";

    int hours = Math.abs(totalOffset / 3600000);
    int minutes = Math.abs(totalOffset / 60000 % 60);
    StringBuilder sb = new StringBuilder().append("(GMT").append(sign)
        .append(String.format("%02d:%02d", hours, minutes)).append(")");

    // Replace underscores with spaces
    String formatted = timeZone.replace("_", " ");

    // Append the city name
    String place = formatted;
    // Only the last path segment is kept, so America/Argentina/Buenos_Aires shows as Buenos Aires.
    if (formatted.contains("/")) {
      String[] comps = formatted.split("/");
      place = comps[comps.length - 1];
    }
    sb.append(" ").append(place);

    return sb.toString();
  }




  @Override
  public String getZoneId(String itemAtPosition) {
    // Accepts either a full label or a country name; Other is never put in the map by this code,
    // so it gives null unless the file has a country of that name.
    return idByName.get(itemAtPosition);
  }

  @Override
  public List<String> getZoneNames() {
    return partialNames;
  }

  /**
   * Resets and rebuilds every list and index from scratch, so lists returned earlier change in
   * place.
   */
  @Override
  public void setTimeZone(TimeZone tz) {
    timeZone = tz;


      GregorianCalendar gc = new GregorianCalendar();

      idByName.clear();
      partialNames.clear();
      names.clear();
      partialSelectedIndex = -1;
      selectedIndex = -1;

      try {

        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("timezones.txt")));

        String line;
        String timezone;
        while ((line = reader.readLine()) != null) {
          // Each line must contain ": ", otherwise substring(-1) throws
          // StringIndexOutOfBoundsException, which isn't caught here. Dropping three leading and
          // two trailing characters turns a line like "x": "Asia/Kolkata", into Asia/Kolkata.
          line = line.substring(line.indexOf(": "), line.length());
          line = line.trim();
          line = line.substring(3, line.length() - 2);
          timezone = line;
          String name = formatZoneLabel(gc, timezone);
          names.add(name);
          idByName.put(name, timezone);
          // The match ignores case; when several lines match, the last one wins.
          if (line.equalsIgnoreCase(timeZone.getID())) {
            selectedIndex = names.size() - 1;
          }
        }
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("timezones_partial.txt")));
        String line;
        String timezone;
        String country;
        while ((line = reader.readLine()) != null) {
          int startIndex = line.indexOf(": ");
          // Drops the first character and the one just before ": ", so "India": "Asia/Kolkata",
          // yields India as the country and Asia/Kolkata as the id.
          country = line.substring(1, startIndex-1);
          line = line.substring(startIndex, line.length());
          line = line.trim();
          line = line.substring(3, line.length() - 2);
          timezone = line;
          partialNames.add(country);
          idByName.put(country, timezone);
          if (line.equalsIgnoreCase(timeZone.getID())) {
            partialSelectedIndex = partialNames.size() - 1;
          }
        }
        reader.close();
        // Other is appended only when the file was read without an IOException, and isOtherIndex
        // depends on it being last.
        partialNames.add("Other");

      } catch (IOException e) {
        e.printStackTrace();
      }

      // With no partial match Other is selected; if the partial file couldn't be opened, the list
      // is empty and this index stays -1.
      if (partialSelectedIndex == -1) {
        // other is selected
        partialSelectedIndex = partialNames.size() - 1;
      }
      // The full list defaults to its first entry.
      if (selectedIndex == -1) {
        selectedIndex = 0;
      }



  }

  @Override
  public boolean isOtherIndex(int i) {
    return i == (partialNames.size()-1);
  }

  @Override
  public List<String> getDisplayNames() {
    return names;
  }

  @Override
  public int getSelectedIndex() {
    return selectedIndex;
  }

  @Override
  public int getPartialIndex() {
    return partialSelectedIndex;
  }
}
