/*
 * Small helpers used around the app: Request builds an HTTP connection with method, content type
 * and extra headers, writes any body as UTF-8 and hands the connection back for the caller to
 * read; Log appends text to one log file per calendar day in the external cache; sendReport offers
 * files, such as those logs, to a mail app through a chooser.
 */
package com.application.bmc.herbionofflineplanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Service requests, today's log file and the e-mailed error report.
 */
public class ExtraClass {
    /** The service's base address; the "MobileServiceUrl" preference overrides it. */
    public static String url = "http://localhost:8090/";

    /**
     * The response is not read here; the caller gets its status and stream from the returned
     * connection.
     */
    public static HttpURLConnection Request(String method, String url, String body, String contentType, Map<String, String> headers) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("Content-Type", contentType);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
        if (body != null) {
            // Output has to be enabled before getOutputStream, which opens the connection, so
            // every request property must already be set by then.
            urlConnection.setDoOutput(true);
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(body.getBytes("UTF-8"));
            outputStream.close();
        }
        return urlConnection;
    }

    /** Appends text to today's log, HerbionPlannerLogs/Logs_ddMMyyyy.log in the external cache. */
    public static void Log(String text, Context context) {
        try {
            File logdir = new File(context.getExternalCacheDir() + "/HerbionPlannerLogs");
            logdir.mkdirs();
            // Append mode lets several calls on the same day add to one file, and the ddMMyyyy
            // stamp starts a new file each day.
            FileWriter fileWriter = new FileWriter(new File(logdir, "Logs_" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".log"), true);
            fileWriter.write(text);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void sendReport(Activity activity, String subject, String text, List<String> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : files)
            uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(file)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without this grant the receiving mail app could not read the attached content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Send Report"));
    }
}
