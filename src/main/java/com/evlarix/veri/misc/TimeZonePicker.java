/*
 * Builds the labels for a time-zone chooser from two asset files. The full list gets labels
 * showing the current GMT offset and city name; the short list keeps its own labels and ends with
 * an Other entry. Call setTimeZone before the getters: it rebuilds both lists, the shared
 * label-to-zone-id map and both selected positions.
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

public class TimeZonePicker implements TimeZoneSource {

    Context context;
    TimeZone timeZone;
    List<String> labels;
    List<String> partialLabels;
    Map<String, String> zoneIdByLabel;

    private int partialIndex = -1;
    private int selectedIndex = -1;

    public TimeZonePicker(Context context) {
        this.context = context;
        zoneIdByLabel = new HashMap<>();
        partialLabels = new ArrayList<>();
        labels = new ArrayList<>();
    }

    /**
     * The offset is read at the calendar's instant, so daylight saving counts. Example: -19800000
     * ms gives abs(-5)=5 hours and abs(-330 % 60)=30 minutes, so "(GMT-05:30)". America/New_York
     * loses its underscore and keeps only its last slash piece, "New York".
     */
    private String formatLabel(Calendar calendar, String zone) {
        TimeZone timeZone = TimeZone.getTimeZone(zone);
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        String p = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
        p = "(GMT" + (offset >= 0 ? "+" : "-") + p + ")";
        zone = zone.replace("_", " ");
        if (zone.contains("/")) {
            String[] pcs = zone.split("/");
            zone = pcs[pcs.length - 1];
        }
        return p + " " + zone;
    }

    @Override
    public int getPartialIndex() {
        return partialIndex;
    }

    @Override
    public String getZoneId(String label) {
        return zoneIdByLabel.get(label);
    }

    @Override
    public void setTimeZone(TimeZone newTimeZone) {
        timeZone = newTimeZone;
        GregorianCalendar calendar = new GregorianCalendar();
        zoneIdByLabel.clear();
        partialLabels.clear();
        labels.clear();
        partialIndex = -1;
        selectedIndex = -1;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("timezones.txt")));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                // Every line must contain ": ", or idx is -1 and substring throws an unchecked
                // exception that the IOException handler does not catch. For the line "Pacific":
                // "America/Los_Angeles", the text p starts at the colon, and dropping its first
                // three and last two characters leaves America/Los_Angeles.
                int idx = mLine.indexOf(": ");
                String p = mLine.substring(idx, mLine.length()).trim();
                String tz = p.substring(3, p.length() - 2);
                p = formatLabel(calendar, tz);
                labels.add(p);
                zoneIdByLabel.put(p, tz);
                // Zone ids match without regard to case; when several lines match, the last one
                // wins.
                if (tz.equalsIgnoreCase(timeZone.getID())) {
                    selectedIndex = labels.size() - 1;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("timezones_partial.txt")));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                int idx = mLine.indexOf(": ");
                String p = mLine.substring(idx, mLine.length()).trim();
                // The label lies between the first character and the one before ": ", which is
                // Pacific in the example above.
                String label = mLine.substring(1, idx - 1);
                String tz = p.substring(3, p.length() - 2);
                partialLabels.add(label);
                zoneIdByLabel.put(label, tz);
                if (tz.equalsIgnoreCase(timeZone.getID())) {
                    partialIndex = partialLabels.size() - 1;
                }
            }
            reader.close();
            // Other is added only when the file reads through, so it is the last partial label,
            // the one isOtherIndex checks for.
            partialLabels.add("Other");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With no match the selection falls on Other; if the partial file failed to open, the list
        // is empty and this stays -1.
        if (partialIndex == -1) {
            partialIndex = partialLabels.size() - 1;
        }

        if (selectedIndex == -1){
            selectedIndex = 0;
        }
    }

    @Override
    public boolean isOtherIndex(int position) {
        return position == partialLabels.size() - 1;
    }

    public List<String> getLabels() {
        return labels;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List<String> getPartialLabels() {
        return partialLabels;
    }
}
