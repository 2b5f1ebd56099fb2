// Stand-in for the company's MobileService.svc, which can't be had here: a small HTTP server on
// 127.0.0.1 answering getPlanOverallData and getPlanMonthData from a JSON data file, read anew for
// each request: {"<employee id>": {"PlanStatus": [month records], "PlanActivities": [plans]}}.
package mobileservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MobileService {

    public static void main(String[] args) throws IOException {
        start(8090, new File(args.length > 0 ? args[0] : "stubs/mobileservice/data.json"));
    }

    public static HttpServer start(int port, final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().split("/", -1);
                int status = 200;
                String answer;
                Date date = path.length == 5 ? new SimpleDateFormat("yyyy-MM-dd").parse(path[4], new ParsePosition(0)) : null;
                if (path.length != 5 || !path[1].equals("MobileService.svc") || path[3].isEmpty()
                        || !path[2].equals("getPlanOverallData") && !path[2].equals("getPlanMonthData")) {
                    status = 404;
                    answer = "Unknown request";
                } else if (date == null) {
                    status = 400;
                    answer = "Unreadable date: " + path[4];
                } else try {
                    answer = planData(data, path[3], date, path[2].equals("getPlanOverallData"));
                } catch (JSONException | ParseException e) {
                    status = 500;
                    answer = "Unreadable data file: " + e.getMessage();
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream body = exchange.getResponseBody();
                body.write(bytes);
                body.close();
            }
        });
        server.start();
        return server;
    }

    static String planData(File data, String empId, Date date, boolean withActivities) throws IOException, JSONException, ParseException {
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        String month = monthFormat.format(date);
        JSONObject employee = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8")).optJSONObject(empId);
        JSONArray planStatus = new JSONArray(), planActivities = new JSONArray();
        Set<String> monthIds = new HashSet<>();
        for (int i = 0; employee != null && i < employee.getJSONArray("PlanStatus").length(); i++) {
            JSONObject record = employee.getJSONArray("PlanStatus").getJSONObject(i);
            if (monthFormat.format(new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(record.getString("CPM_PlanMonth"))).equals(month)) {
                planStatus.put(record);
                monthIds.add(record.getString("pk_CPM_CallPlannerMonthLevelID"));
            }
        }
        for (int i = 0; withActivities && employee != null && i < employee.getJSONArray("PlanActivities").length(); i++) {
            JSONObject plan = employee.getJSONArray("PlanActivities").getJSONObject(i);
            if (monthIds.contains(plan.getString("fk_CPI_CPM_CallPlannerMonthLevelID")))
                planActivities.put(plan);
        }
        return "<Data><PlanStatus>" + xmlText(planStatus) + "</PlanStatus><PlanActivities>" + xmlText(planActivities) + "</PlanActivities></Data>";
    }

    static String xmlText(JSONArray json) {
        return json.toString().replace("&", "&amp;").replace("<", "&lt;");
    }
}
