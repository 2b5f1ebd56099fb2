/*
 * Drives MainScreen under Robolectric against the MobileService server started by Start.serve,
 * with a temporary JSON data file for employee E1 that each test may rewrite before triggering a
 * new load. Loads run through LoadOverAllData and are waited for with awaitLoad; the local rows
 * are then read back through the screen's own database object and compared as text. The tests
 * cover the overall reload that replaces the month record and its plans, the month-only load that
 * updates the record in place, the first drawing of calendar, header and counts, failure logging
 * and reporting, and answers that must change nothing.
 */
package com.application.bmc.herbionofflineplanner;

import static com.application.bmc.herbionofflineplanner.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadOverAllDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File data;
    HttpServer server;
    MainScreen screen;
    String month = new SimpleDateFormat("yyyy-MM").format(new Date());

    /** Stand-in data for employee E1: the current month's record and two plans on its 5th day. */
    void writeData(String planStatus, String updateDateTime) throws Exception {
        // NUM, FROM, EDITABLE and STATUS are placeholders filled per plan below; they are upper
        // case so they never touch key names such as CPI_PlanStatus.
        String plan = "{'pk_CPI_CallPlannerMIOLevelID': 'NUM', 'fk_CPI_CPM_CallPlannerMonthLevelID': '77', 'CPI_PlanDateTimeFrom': 'MM/05/YYYY FROM',"
                + " 'CPI_PlanDateTimeTo': 'MM/05/YYYY 11:00:00 PM', 'CPI_IsEditable': 'EDITABLE', 'fk_CPI_CPA_CallPlannerActivityID': '1',"
                + " 'fk_CPI_DOC_DoctorID': '3', 'CPI_Description': 'Visit NUM', 'CPI_PlanStatus': 'STATUS', 'CPI_PlanStatusReason': '',"
                + " 'fk_CPI_EMP_AuthorityEmployeeID': '9', 'CPI_CreateDateTime': 'MM/01/YYYY 09:00:00 AM', 'CPI_UpdateDateTime': 'MM/01/YYYY 09:00:00 AM'}";
        String json = "{'E1': {'PlanStatus': [{'pk_CPM_CallPlannerMonthLevelID': '77', 'CPM_PlanMonth': 'MM/01/YYYY 12:00:00 AM', 'CPM_Description': 'Plan',"
                + " 'CPM_IsEditable': 'True', 'CPM_PlanStatus': '" + planStatus + "', 'CPM_PlanStatusReason': '', 'fk_CPM_EMP_AuthorityEmployeeID': '9',"
                + " 'CPM_CreateDateTime': 'MM/01/YYYY 09:00:00 AM', 'CPM_UpdateDateTime': '" + updateDateTime + "'}], 'PlanActivities': ["
                + plan.replace("NUM", "701").replace("FROM", "02:30:00 PM").replace("EDITABLE", "True").replace("STATUS", "Approved") + ", "
                + plan.replace("NUM", "702").replace("FROM", "09:00:00 AM").replace("EDITABLE", "true").replace("STATUS", "Pending") + "]}}";
        // Single quotes become JSON double quotes, and MM/ and YYYY take the current month's
        // two-digit month and four-digit year, so the data always falls in the month the screen
        // opens on.
        Files.write(data.toPath(), json.replace('\'', '"').replace("MM/", month.substring(5) + "/").replace("YYYY", month.substring(0, 4)).getBytes());
    }

    @Before
    public void openMainScreen() throws Exception {
        data = folder.newFile();
        writeData("Approved", "MM/01/YYYY 02:30:00 PM");
        server = serve(data, "E1");
        // setup() runs the activity through create and resume, which starts the first load that
        // awaitLoad then waits out.
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        awaitLoad();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The local month record: local id, plan month, editable flag, status, update time. */
    String monthRecord() {
        screen.db.open();
        Cursor cursor = screen.db.getPlannerMonthLevel(month + "-01", "E1");
        // Indexes follow the table's columns after the local id: 2 plan month, 4 editable flag, 6
        // status, 10 update time.
        String record = cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getString(2) + " " + cursor.getString(4) + " " + cursor.getString(6) + " " + cursor.getString(10) : "none";
        // More than one record for the month would fail here.
        assertFalse(cursor.moveToNext());
        cursor.close();
        screen.db.close();
        return record;
    }

    /** The local plans of the month: month record id, server id, start, editable flag. */
    String plans() {
        screen.db.open();
        Cursor cursor = screen.db.getPlans(month, "E1");
        StringBuilder plans = new StringBuilder();
        while (cursor.moveToNext())
            plans.append(cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(4) + " " + cursor.getString(6) + "\n");
        cursor.close();
        screen.db.close();
        return plans.toString();
    }

    String sentPlans(String masterId) {
        // The service's 02:30:00 PM becomes 14:30:00.000 and 09:00:00 AM stays 09:00:00.000, so
        // plan 702 sorts first; 701 sent as True is expected as 1 and 702 sent as true as 0.
        return masterId + " 702 " + month + "-05 09:00:00.000 0\n" + masterId + " 701 " + month + "-05 14:30:00.000 1\n";
    }

    @Test
    public void overallLoadReplacesTheMonthAndItsPlans() throws Exception {
        assertEquals("1 " + month + "-01 00:00:00.000 1 Approved " + month + "-01 14:30:00.000", monthRecord());
        assertEquals(sentPlans("1"), plans());
        TextView snackbarText = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("Data Fetching Completed !!!", snackbarText.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.ColorAccent), ((ColorDrawable) ((View) snackbarText.getParent().getParent()).getBackground()).getColor());

        writeData("Submitted", "MM/01/YYYY 02:30:00 PM");
        dayCells(screen).get(4).performLongClick();
        awaitLoad();
        // The long tap reloads overall: the record is deleted and inserted again, and since
        // AUTOINCREMENT never reuses an id it becomes 2, with both plans now under MasterId 2 and
        // none stored twice.
        assertEquals("2 " + month + "-01 00:00:00.000 1 Submitted " + month + "-01 14:30:00.000", monthRecord());
        assertEquals(sentPlans("2"), plans());
    }

    @Test
    public void monthLoadUpdatesTheRecordInPlaceAndKeepsItsPlans() throws Exception {
        writeData("Submitted", "MM/02/YYYY 08:00:00 PM");
        new LoadOverAllData(Calendar.getInstance(), screen, month + "-01", false, screen.calendar, false, false).execute();
        awaitLoad();
        // With the fourth argument false the record keeps local id 1 and takes the new status and
        // update time, 08:00:00 PM on the 2nd becoming -02 20:00:00.000.
        assertEquals("1 " + month + "-01 00:00:00.000 1 Submitted " + month + "-02 20:00:00.000", monthRecord());
        assertEquals(sentPlans("1"), plans());
        new LoadOverAllData(Calendar.getInstance(), screen, month + "-01", false, screen.calendar, false, true).execute();
        awaitLoad();
        assertEquals(sentPlans("1"), plans());
    }

    @Test
    public void firstLoadBuildsTheMonthScreen() {
        List<ViewGroup> cells = dayCells(screen);
        // One cell per day of the current month; only the 5th, at index 4, carries marks, one per
        // plan.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), cells.size());
        int marked = 0;
        for (ViewGroup cell : cells)
            marked += marks(cell) > 0 ? 1 : 0;
        assertEquals(1, marked);
        assertEquals(2, marks(cells.get(4)));
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()) + " - Approved", screen.header.getText().toString());
        assertEquals("Plans by status\nApproved: 1\nPending: 1", screen.pieChart.getText().toString());
        cells.get(4).performClick();
        assertEquals("2 plan(s)\nVisit 702\nVisit 701", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadIsLoggedAndReported() throws Exception {
        // An update time written year first cannot be parsed like the MM/dd/yyyy times the other
        // fields use, so the load fails after the service has answered.
        writeData("Approved", "2026-12-01 14:30:00");
        dayCells(screen).get(4).performLongClick();
        awaitLoad();
        File log = new File(screen.getExternalCacheDir(), "HerbionPlannerLogs/Logs_" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Screen : LoadOverAllData\n, Error : Unparseable date"));
        AlertDialog dialog = shownDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri attached = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The report attaches today's log through the app's file provider under its logs path.
        assertEquals("content://com.application.bmc.herbionofflineplanner.fileprovider/logs/" + log.getName(), attached.toString());

        // Stopping the server makes the next load fail on the connection; the negative button must
        // then leave no dialog showing.
        server.stop(0);
        dayCells(screen).get(4).performLongClick();
        awaitLoad();
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog());
    }

    @Test
    public void otherAnswersLeaveLocalRowsAlone() throws Exception {
        String record = monthRecord(), plans = plans();
        // An empty data file makes the service answer with empty lists for E1, and the empty empid
        // below makes it answer 404; neither may change local rows or show an error dialog.
        Files.write(data.toPath(), "{}".getBytes());
        dayCells(screen).get(4).performLongClick();
        awaitLoad();
        screen.getSharedPreferences("HerbionPharmaPlanner", 0).edit().putString("empid", "").commit();
        new LoadOverAllData(Calendar.getInstance(), screen, month + "-01", true, screen.calendar, false, true).execute();
        awaitLoad();
        assertEquals(record, monthRecord());
        assertEquals(plans, plans());
        assertNull(shownDialog());
    }
}
