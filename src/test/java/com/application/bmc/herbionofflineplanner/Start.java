/*
 * Shared test helpers plus one runnable check: serve starts the MobileService server on a free
 * port and points the app's preferences at it, awaitLoad and loading wait for the progress dialog
 * to close while running main-thread work, shownDialog finds the alert left showing, and dayCells
 * and marks read the calendar's view tree. The start test opens MainScreen against a data file and
 * employee id given as system properties, prints the header, counts, day marks, snackbar and any
 * dialog, and saves the drawn window as a PNG.
 */
package com.application.bmc.herbionofflineplanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobileservice.MobileService;

/**
 * The start: opens MainScreen under Robolectric against the MobileService stand-in, prints what the
 * screen shows and writes target/screen.png. Run by name only (README), it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Starts the stand-in on a free port and saves empid and its address as a signed-in user has them. */
    static HttpServer serve(File data, String empId) throws IOException {
        // Port 0 lets the system choose a free port, which is then read back into
        // MobileServiceUrl.
        HttpServer server = MobileService.start(0, data);
        RuntimeEnvironment.getApplication().getSharedPreferences("HerbionPharmaPlanner", Context.MODE_PRIVATE).edit()
                .putString("empid", empId).putString("MobileServiceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    /** Idles the main looper until no progress dialog shows, for 10 seconds at most. */
    static void awaitLoad() throws InterruptedException {
        // 1000 checks 10 ms apart cap the wait at about 10 seconds; a load still running then is
        // left to the caller's assertions.
        for (int i = 0; i < 1000 && loading(); i++)
            Thread.sleep(10);
    }

    static boolean loading() {
        // Idling first runs posted main-thread work, such as the end of a load closing its
        // progress dialog, before the dialogs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    static AlertDialog shownDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing())
                return (AlertDialog) dialog;
        return null;
    }

    /** The calendar's day cells in order; each holds the day's number and a row of its marks. */
    static List<ViewGroup> dayCells(MainScreen screen) {
        List<ViewGroup> cells = new ArrayList<>();
        ViewGroup calendarView = screen.calendar.findViewById(R.id.single_calendar);
        for (int week = 0; week < calendarView.getChildCount(); week++) {
            ViewGroup row = (ViewGroup) calendarView.getChildAt(week);
            for (int day = 0; day < row.getChildCount(); day++)
                if (row.getChildAt(day) instanceof LinearLayout)
                    cells.add((ViewGroup) row.getChildAt(day));
        }
        return cells;
    }

    static int marks(ViewGroup dayCell) {
        // Child 0 of a cell is the day number and child 1 the row holding one view per mark.
        return ((ViewGroup) dayCell.getChildAt(1)).getChildCount();
    }

    @Test
    public void start() throws Exception {
        // The data file and employee id default to the bundled data and 1021 unless given with
        // -Ddata and -Dempid.
        HttpServer server = serve(new File(System.getProperty("data", "stubs/mobileservice/data.json")), System.getProperty("empid", "1021"));
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        awaitLoad();
        server.stop(0);
        System.out.println("Header: " + screen.header.getText() + "\n" + screen.pieChart.getText());
        StringBuilder days = new StringBuilder("Days (marks):");
        for (ViewGroup cell : dayCells(screen))
            days.append(" ").append(((TextView) cell.getChildAt(0)).getText()).append(marks(cell) > 0 ? "(" + marks(cell) + ")" : "");
        System.out.println(days);
        TextView snackbar = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        System.out.println("Snackbar: " + (snackbar == null ? "none" : snackbar.getText()));
        if (shownDialog() != null)
            System.out.println("Dialog: " + shadowOf(shownDialog()).getTitle() + ": " + shadowOf(shownDialog()).getMessage());
        View decorView = screen.getWindow().getDecorView();
        // Native graphics mode makes this draw real pixels into the bitmap instead of an empty
        // image.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
    }
}
