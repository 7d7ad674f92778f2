/*
 * Posts a counter stat to StatHat's ez endpoint. encodeAndSend builds a form-encoded body, and
 * postAsync sends it on a background thread, so sendStat returns before the request finishes.
 * Failures at either stage are logged or printed rather than thrown to the caller.
 */
package com.evlarix.veri.analytics;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.evlarix.veri.VeriLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;

public class StatHatSender implements StatSender
{

    private void postAsync(final String address, final String status)
    {
        AsyncTask.execute(
                () -> {

                    java.net.URL url = null;
                    try
                    {
                        url = new java.net.URL(address);

                        // The connection is wrapped by Firebase Performance monitoring, and
                        // setDoOutput makes it send the written body as a POST request.
                        URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        conn.setDoOutput(true);
                        try (java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(conn.getOutputStream()))
                        {
                            wr.write(status);
                            wr.flush();

                            // Reading the response stream waits for the server's answer; each line
                            // of the response is printed to standard output.
                            try (BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(conn.getInputStream())))
                            {
                                String line;

                                while ((line = rd.readLine()) != null)
                                {
                                    System.out.println(line);
                                }
                                wr.close();
                                rd.close();
                            }
                        }

                        VeriLog.logInfo("VeriStatHat", "uploaded stats");
                    }

                    catch (Exception e)
                    {
                        VeriLog.logError("VeriStatHat","exception sending stat: "+e.getLocalizedMessage());
                    }

                });
    }

    @Override
    public void sendStat(String ezKey, String statName, long timestamp, int count)
    {
        encodeAndSend(ezKey, statName, timestamp, count);
    }

    public void encodeAndSend(String ezKey, String statName, long timestamp, int count)
    {
        try
        {
            // Each name and value is URL-encoded as UTF-8 and joined with = and &. For example,
            // stat "photo upload" with count 3 gives ezkey=...&stat=photo+upload&count=3&t=....
            String data = java.net.URLEncoder.encode("ezkey", "UTF-8") + "=" + java.net.URLEncoder.encode(ezKey, "UTF-8");
            data += "&" + java.net.URLEncoder.encode("stat", "UTF-8") + "=" + java.net.URLEncoder.encode(statName, "UTF-8");
            data += "&" + java.net.URLEncoder.encode("count", "UTF-8") + "=" + java.net.URLEncoder.encode(String.valueOf(count), "UTF-8");
            data += "&" + java.net.URLEncoder.encode("t", "UTF-8") + "=" + java.net.URLEncoder.encode(String.valueOf(timestamp), "UTF-8");

            // Only the request is handed off here; the network call runs later on AsyncTask's
            // executor.
            postAsync("http://api.stathat.com/ez", data);

        } catch (Exception e)
        {
            System.err.println("ezPostValue exception:  " + e);
        }

    }

}
