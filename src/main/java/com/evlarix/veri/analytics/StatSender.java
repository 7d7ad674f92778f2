/*
 * Abstraction for reporting a named counter stat with a key, a timestamp and a count.
 */
package com.evlarix.veri.analytics;

public interface StatSender
{
    public void sendStat(String ezKey, String statName, long timestamp, int count);

}
