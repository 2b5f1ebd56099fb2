/*
 * Downloads one month of call-planner data from the mobile web service on a background thread and
 * writes it into the local database, then refreshes the calendar screen. onPreExecute creates the
 * database helper and shows a blocking progress dialog. doInBackground hands the stored employee
 * id to LoadData, which saves the response to a cache file, parses it as XML and reads the JSON
 * text inside the PlanStatus and PlanActivities children of the first Data element. Month records
 * are written first, and the ids they produce are kept in fields for the activity rows.
 * onPostExecute closes the dialog and, on a first load, rebuilds the calendar inside MainScreen.
 */
package com.application.bmc.herbionofflineplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.vdesmet.lib.calendar.CalendarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

    public class LoadOverAllData extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        Activity activity;
        database db;
        SharedPreferences sharedPreferences;
        Context context;
        String date = "";
        /**
         * Target format for every date stored locally; server values parsed as 12-hour times are
         * rewritten in 24-hour form with milliseconds, so "12:05:00 AM" becomes "00:05:00.000" in
         * the stored string.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Calendar calendar;
        /**
         * Both ids start at 0 for each task instance and carry state from the PlanStatus step to
         * the PlanActivities step. They are overwritten per JSON row, so with several month rows
         * the last row's ids are the ones later steps use.
         */
        long DeletedMasterId = 0, InsertedMasterId = 0;
        /**
         * isCurrentMonth forces the overall endpoint whatever isOverAll says, while isOverAll
         * alone still decides insert versus update and whether activity rows are stored.
         */
        boolean isOverAll = true, isFirstTimeLoad = true, isCurrentMonth = true;
        View view;
        /**
         * Overwritten with CPM_PlanStatus for each month row processed, so after the loop it holds
         * the last row's value.
         */
        String PlanStatus = "";

        /**
         * The date is placed unencoded into the request path.
         */
        public LoadOverAllData(Calendar calendar, Activity activity, String date, boolean isOverAll, View view, boolean isFirstTimeLoad, boolean isCurrentMonth) {
            this.activity = activity;
            // This preferences file supplies the employee id and the service base URL read during
            // the download.
            sharedPreferences = activity.getSharedPreferences("HerbionPharmaPlanner", Context.MODE_PRIVATE);
            this.date = date;
            this.calendar = calendar;
            this.isOverAll = isOverAll;
            this.isFirstTimeLoad = isFirstTimeLoad;
            this.isCurrentMonth = isCurrentMonth;
            this.view = view;
            PlanStatus = "";
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Created on the UI thread before the background work starts; LoadData then opens and
            // closes it around each write.
            db = new database(activity);
            try {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(true);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Fetching Data...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                // The field is null if building the dialog in onPreExecute threw, so it is checked
                // before use.
                if (progressDialog != null)
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Only a first load replaces the calendar view; later runs just update the
                // database and show the snackbar.
                if (isFirstTimeLoad) {
                    ((MainScreen) activity).calendar.removeAllViews();
                    View view = LayoutInflater.from(activity).inflate(R.layout.other, null);
                    ((MainScreen) activity).calendar.addView(view);
                    CalendarView calendarView = view.findViewById(R.id.single_calendar);
                    // This mutates the Calendar passed to the constructor, so the caller's object
                    // is left pointing at day 1 of its month; the header and pie chart receive
                    // that same instance.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendarView.setFirstValidDay(calendar);
                    calendarView.setOnDayClickListener((MainScreen) activity);
                    calendarView.setLongOnDayClickListener((MainScreen) activity);
                    calendarView.setDayAdapter(new CustomDayAdapter(activity));
                    ((MainScreen) activity).SetHeaderStatus(calendar);
                    ((MainScreen) activity).pieChartData(calendar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // A missing employee id yields "" here, which leaves an empty path segment in the
                // URL, for example "getPlanOverallData//" followed by the date.
                LoadData(sharedPreferences.getString("empid",""), date, activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Any failure before or during parsing ends the whole load through the outer catch, while
         * a failure inside one JSON section is handled by that section's own catch and the
         * remaining XML children are still processed.
         */
        public void LoadData(String empId, String date, Activity activity) {
            String url;
            // The stored base URL is joined with no separator, so it must end with "/"; with
            // employee id 12 the path becomes "MobileService.svc/getPlanOverallData/12/" followed
            // by the date.
            if (isCurrentMonth)
                url = sharedPreferences.getString("MobileServiceUrl", ExtraClass.url) + "MobileService.svc/getPlanOverallData/" + empId + "/" + date;
            else
                url = sharedPreferences.getString("MobileServiceUrl", ExtraClass.url) + "MobileService.svc/" + (isOverAll ? "getPlanOverallData/" : "getPlanMonthData/") + empId + "/" + date;
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                urlConnection = ExtraClass.Request("GET", url, null, "application/octet-stream", null);
                // Codes of 400 or more provide the error stream, but only exactly 200 is processed
                // below; any other code skips parsing and the finally block closes whatever was
                // opened.
                if (urlConnection.getResponseCode() >= 400)
                    inputStream = urlConnection.getErrorStream();
                else
                    inputStream = urlConnection.getInputStream();
                if (urlConnection.getResponseCode() == 200) {
                    // The body is saved to a fixed file in the external cache, deleted and
                    // recreated first so each run starts from an empty file.
                    File file = new File(activity.getExternalCacheDir(), "test.txt");
                    if (!file.exists())
                        file.createNewFile();
                    else {
                        file.delete();
                        file.createNewFile();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    // Copies the body in 32 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024 * 32];
                    int b = 0;
                    while ((b = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, b);
                    }
                    // Closed here so the parser sees the complete file; the finally block closes
                    // both streams again.
                    fileOutputStream.close();
                    inputStream.close();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities in the server response
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // parser does not support these features
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbf.newDocumentBuilder();
                    Document doc = dBuilder.parse(file);
                    // Merging adjacent text nodes lets item(0) of each section carry its whole
                    // JSON string as one value.
                    doc.getDocumentElement().normalize();
                    NodeList nodeList = doc.getElementsByTagName("Data");
                    // Only the first Data element is read; if none exists, item(0) is null and the
                    // outer catch handles the exception. Whitespace text children are named
                    // "#text" and match neither branch, so they are skipped.
                    for (int i1 = 0; i1 < nodeList.item(0).getChildNodes().getLength(); i1++) {
                        Node node = nodeList.item(0).getChildNodes().item(i1);
                        String nodeName = node.getNodeName();
                        if (nodeName.equals("PlanStatus")) {
                            // An element with no text child makes item(0) null here, which throws
                            // outside the section's own try and so ends the whole load through the
                            // outer catch.
                            String json = node.getChildNodes().item(0).getNodeValue();
                            // Only the exact text "[]" counts as empty; in that case nothing is
                            // deleted or written and both ids keep their current values.
                            if (!json.equals("[]")) {
                                try {
                                    db.open();
                                    // Runs once before the rows are read, even when a later row
                                    // fails; its return value is kept to relink plans in overall
                                    // mode or to pick the record to update in month mode.
                                    DeletedMasterId = db.deletePlannerMonthLevel(date, isOverAll, sharedPreferences.getString("empid", null));
                                    db.close();
                                    JSONArray jsonArray = new JSONArray(json);
                                    for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i2);

                                        // The server sends 12-hour times with an AM/PM marker;
                                        // Locale.US keeps that marker parseable whatever the
                                        // device language. A ParseException stops the remaining
                                        // rows, while rows already written stay.
                                        Date planMonthDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPM_PlanMonth"));
                                        Date createDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPM_CreateDateTime"));
                                        Date updateDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPM_UpdateDateTime"));
                                        String _PlanMonth = formatter.format(planMonthDate);
                                        String _createDatetime = formatter.format(createDate);
                                        String _updateDateTime = formatter.format(updateDate);
                                        PlanStatus = jsonObj.getString("CPM_PlanStatus");
                                        db.open();
                                        if (isOverAll) {
                                            // Editable flags are matched case-sensitively: only
                                            // "True" stores "1", and any other text, including
                                            // "true", stores "0".
                                            InsertedMasterId = db.insertCallPlannerMonthLevel(jsonObj.getString("pk_CPM_CallPlannerMonthLevelID"), _PlanMonth, jsonObj.getString("CPM_Description"),
                                                    jsonObj.getString("CPM_IsEditable").equals("True") ? "1" : "0", sharedPreferences.getString("empid", ""), jsonObj.getString("CPM_PlanStatus"), jsonObj.getString("CPM_PlanStatusReason"),
                                                    jsonObj.getString("fk_CPM_EMP_AuthorityEmployeeID"), _createDatetime, _updateDateTime, sharedPreferences.getString("empid", null));
                                            // Move plans of the deleted month record to the newly inserted one
                                            db.open();
                                            db.updatePlanByMasterId(String.valueOf(DeletedMasterId), sharedPreferences.getString("empid", null), String.valueOf(InsertedMasterId));
                                            db.close();
                                        } else
                                            InsertedMasterId = db.updateCallPlannerMonthLevel(DeletedMasterId, jsonObj.getString("pk_CPM_CallPlannerMonthLevelID"), _PlanMonth, jsonObj.getString("CPM_Description"),
                                                    jsonObj.getString("CPM_IsEditable").equals("True") ? "1" : "0", sharedPreferences.getString("empid", ""), jsonObj.getString("CPM_PlanStatus"), jsonObj.getString("CPM_PlanStatusReason"),
                                                    jsonObj.getString("fk_CPM_EMP_AuthorityEmployeeID"), _createDatetime, _updateDateTime, sharedPreferences.getString("empid", null));
                                        db.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Builds a log entry with a 24-hour timestamp, the screen
                                    // name, the message and every stack frame, and writes it
                                    // through ExtraClass.Log before the alert is shown.
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    Calendar curDtTm = Calendar.getInstance();
                                    String stack = loopToStackTrace(e,"");
                                    String LogWrite = " <<<DateTime : " + sdf.format(curDtTm.getTime()) + "\n, Screen : " + "LoadOverAllData" + "\n, Error : " + e.getMessage() + "\n, Line:" + stack + "\n, StackTrace : " + e.getStackTrace() + "\n\n>>> ";
                                    ExtraClass.Log(LogWrite,activity);
                                    // Dialogs must be created on the UI thread, and this code runs
                                    // on the background thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertForReport("An unwanted exception has occurred use send button to report the issue");
                                        }
                                    });
                                }
                            }
                        } else if (nodeName.equals("PlanActivities")) {
                            // PlanActivities relies on InsertedMasterId from the PlanStatus step.
                            // If this node comes first, or PlanStatus is "[]", the id is still 0
                            // and, in overall mode, the delete and inserts use master id 0.
                            String json = node.getChildNodes().item(0).getNodeValue();
                            if (!json.equals("[]")) {
                                try {
                                    db.open();
                                    // Plans are replaced only in overall mode, since the loop below
                                    // inserts rows only then; otherwise the local plans are kept.
                                    if (isOverAll)
                                        db.deletePlanByMasterId(String.valueOf(InsertedMasterId), sharedPreferences.getString("empid", null));
                                    db.close();
                                    JSONArray jsonArray = new JSONArray(json);
                                    // Dates are parsed for every row even when isOverAll is false
                                    // and nothing is inserted, so a malformed date still raises
                                    // the error alert in month mode.
                                    for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i2);

                                        Date planFromDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPI_PlanDateTimeFrom"));
                                        Date planToDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPI_PlanDateTimeTo"));
                                        Date createDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPI_CreateDateTime"));
                                        Date updateDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(jsonObj.getString("CPI_UpdateDateTime"));
                                        String CPI_PlanDateTimeFrom = formatter.format(planFromDate);
                                        String CPI_PlanDateTimeTo = formatter.format(planToDate);
                                        String CPI_CreateDateTime = formatter.format(createDate);
                                        String CPI_UpdateDateTime = formatter.format(updateDate);
                                        db.open();
                                        // The local month id links each activity to the record
                                        // just written, separately from the server's own month id
                                        // passed next.
                                        if (isOverAll)
                                            db.insertCallPlannerMioLevel(String.valueOf(InsertedMasterId), jsonObj.getString("pk_CPI_CallPlannerMIOLevelID"), jsonObj.getString("fk_CPI_CPM_CallPlannerMonthLevelID"),
                                                    CPI_PlanDateTimeFrom, CPI_PlanDateTimeTo, jsonObj.getString("CPI_IsEditable").equals("True") ? "1" : "0", jsonObj.getString("fk_CPI_CPA_CallPlannerActivityID"),
                                                    jsonObj.getString("fk_CPI_DOC_DoctorID"), jsonObj.getString("CPI_Description"), jsonObj.getString("CPI_PlanStatus"), jsonObj.getString("CPI_PlanStatusReason"),
                                                    jsonObj.getString("fk_CPI_EMP_AuthorityEmployeeID"), CPI_CreateDateTime, CPI_UpdateDateTime, sharedPreferences.getString("empid", null));
                                        db.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    Calendar curDtTm = Calendar.getInstance();
                                    String stack = loopToStackTrace(e,"");
                                    String LogWrite = " <<<DateTime : " + sdf.format(curDtTm.getTime()) + "\n, Screen : " + "LoadOverAllData" + "\n, Error : " + e.getMessage() + "\n, Line:" + stack + "\n, StackTrace : " + e.getStackTrace() + "\n\n>>> ";
                                    ExtraClass.Log(LogWrite,activity);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertForReport("An unwanted exception has occurred use send button to report the issue");
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Removed only after a full parse; if an exception skips this line, the next
                    // run's delete-and-recreate clears the file.
                    if (file.exists())
                        file.delete();
                    // Shown whenever the 200 branch completes, even if a section's own catch
                    // already raised the error alert; the snackbar is anchored on the view given
                    // to the constructor.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar snackbar = Snackbar.make(view, "Data Fetching Completed !!!", Snackbar.LENGTH_SHORT);

                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(activity.getResources().getColor(R.color.ColorAccent));

                            // Uses the design library's own text view id inside the snackbar to
                            // enlarge its message.
                            TextView textView = sbView.findViewById(R.id.snackbar_text);
                            textView.setTextSize(15);
                            snackbar.show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The log entry is built and the alert shown on the UI thread, using the exception
                // captured from this catch.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        Calendar curDtTm = Calendar.getInstance();
                        String stack = loopToStackTrace(e,"");
                        String LogWrite = " <<<DateTime : " + sdf.format(curDtTm.getTime()) + "\n, Screen : " + "LoadOverAllData" + "\n, Error : " + e.getMessage() + "\n, Line:" + stack + "\n, StackTrace : " + e.getStackTrace() + "\n\n>>> ";
                        ExtraClass.Log(LogWrite,activity);
                        AlertForReport("An unwanted exception has occurred use send button to report the issue");
                    }
                });
            } finally {
                // Whatever the status or error, the streams are closed and the connection released.
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Releases the connection whether the request succeeded, returned another status,
                // or threw.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

        /**
         * Must run on the UI thread; each call in this class goes through runOnUiThread. The
         * dialog cannot be cancelled by tapping outside it, so the user must pick Send or Cancel.
         */
        public void AlertForReport(String msg) {
            try {
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    // Logs live in a HerbionPlannerLogs folder in the external
                                    // cache, created on demand.
                                    File logdir = new File(activity.getExternalCacheDir() + "/HerbionPlannerLogs");
                                    if (!logdir.exists())
                                        logdir.mkdirs();
                                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                                    String stp = sdf.format(new Date());
                                    // One file per day, named from the day, month and year digits,
                                    // for example "Logs_" followed by the eight-digit stamp and
                                    // ".log".
                                    String dt = "Logs_" + stp + ".log";
                                    File currentLog = new File(logdir.getPath() + File.separator + dt);
                                    // When today's file is absent, ExtraClass.Log is called with
                                    // an empty message first; the path is attached either way.
                                    if (!currentLog.exists()) {
                                        ExtraClass.Log("", activity);
                                    }
                                    List<String> attchList = new ArrayList<>();
                                    attchList.add(currentLog.getAbsolutePath());
                                    // Sends a single attachment, today's log, with the stamp
                                    // repeated in the subject.
                                    ExtraClass.sendReport(activity, "Herbion Planner Android Application Log of " + stp, "find the attached log file", attchList);
                                } catch (Exception e) {
                                    // Any failure while preparing the report only shows a long
                                    // toast; the dialog has already closed.
                                    Toast.makeText(activity, "Error to show Report Dialog", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends each stack frame on its own line to the given prefix; starting from "" with two
         * frames gives "\nframe0\nframe1", and an empty trace returns the prefix unchanged.
         */
        public String loopToStackTrace(Exception ex, String Line) {
            for (int i = 0; i < ex.getStackTrace().length; i++) {
                Line = Line + "\n" + ex.getStackTrace()[i];
            }
            return Line;
        }
    }
