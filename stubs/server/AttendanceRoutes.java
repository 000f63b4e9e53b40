package stubs.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.SchoolServer.answer;
import static stubs.server.SchoolServer.pick;

/** The school server stand-in's endpoints for attendance, leave, absence and bus attendance. */
final class AttendanceRoutes {
    private AttendanceRoutes() {
    }

    private static final String[] ATTENDANCE = {"attendance_id", "att_date", "class_id", "student_id", "in_status",
            "out_status", "in_time", "out_time", "class_routine_id", "subject_name"};
    private static final String[] BUS = {"att_id", "att_date", "trip_type", "student_id", "in_status", "out_status"};

    static void register(SchoolServer s) {
        // A child's class attendance on one day: period rows (with class_routine_id) or the whole-day row.
        s.routes.put("Attendance_api/dailyReport", p -> answer(pick(s.where("attendance",
                "student_id", v(p, "Stu_Id"), "att_date", v(p, "Date")), ATTENDANCE)));

        // A child's whole-day rows of a month; the app sends the year as two digits.
        s.routes.put("Attendance_api/monthlyReport", p -> {
            String year = p.getOrDefault("Year", "").trim();
            String month = year.length() == 2 ? "20" + year + "-" + p.get("Att_Month") : year + "-" + p.get("Att_Month");
            List<Map<String, Object>> days = new ArrayList<>();
            for (Map<String, Object> r : s.where("attendance", "student_id", v(p, "Stu_Id"), "class_routine_id", ""))
                if (SchoolServer.str(r, "att_date").startsWith(month + "-"))
                    days.add(r);
            days.sort(Comparator.comparing(r -> SchoolServer.str(r, "att_date")));
            return answer(pick(days, ATTENDANCE));
        });

        // The parent's children marked absent today, one row each, with the parent's reply.
        s.routes.put("Attendance_api/todaysChildAbsents", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> st : s.where("students", "parent_id", v(p, "parent_id"))) {
                List<Map<String, Object>> absent = absentToday(s, SchoolServer.str(st, "student_id"));
                if (absent.isEmpty())
                    continue;
                Map<String, Object> row = SchoolServer.pick(st, "student_id", "photo");
                row.put("student_name", SchoolServer.str(st, "name"));
                row.put("class_name", SchoolServer.str(s.first("classes", "class_id", SchoolServer.str(st, "class_id")), "class_name"));
                row.put("section_name", SchoolServer.str(s.first("sections", "section_id", SchoolServer.str(st, "section_id")), "section_name"));
                row.put("comment_by_parent", SchoolServer.str(absent.get(0), "comment_by_parent"));
                result.add(row);
            }
            return answer(result);
        });

        // Keeps the parent's comment on the child's absence of today.
        s.routes.put("Attendance_api/absentAcknowledge", p -> {
            List<Map<String, Object>> absent = absentToday(s, v(p, "student_id"));
            absent.forEach(r -> r.put("comment_by_parent", p.getOrDefault("comment", "")));
            return absent.isEmpty() ? SchoolServer.miss() : SchoolServer.code("1");
        });

        // A leave request, pending until the school answers it; applied on today.
        s.routes.put("Attendance_api/addLeaveRequest", p -> {
            if (s.first("students", "student_id", v(p, "student_id")) == null)
                return SchoolServer.miss();
            int id = 0;
            for (Map<String, Object> r : s.rows("leave_requests"))
                id = Math.max(id, Integer.parseInt(SchoolServer.str(r, "id")));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(id + 1));
            for (String c : new String[]{"student_id", "ac_id", "from_date", "to_date", "no_of_days", "reason", "user_type"})
                row.put(c, p.getOrDefault(c, ""));
            row.put("status", "1");
            row.put("applied_on", LocalDate.now().toString());
            row.put("reject_reason", "");
            s.rows("leave_requests").add(row);
            return SchoolServer.code("1");
        });

        // A child's leave requests of an academic year.
        s.routes.put("Attendance_api/LeaveListForParent", p -> answer(pick(s.where("leave_requests",
                "student_id", v(p, "student_id"), "ac_id", v(p, "ac_id")),
                "id", "no_of_days", "reason", "status", "applied_on", "from_date", "to_date", "reject_reason")));

        // The parent marks the child absent from today's bus trips: "3" when today's trips already hold the child.
        s.routes.put("Attendance_api/insertBusAttendanceByParent", p -> {
            String id = v(p, "student_id");
            if (s.first("students", "student_id", id) == null)
                return SchoolServer.miss();
            String today = LocalDate.now().toString();
            if (!s.where("bus_attendance", "student_id", id, "att_date", today).isEmpty())
                return SchoolServer.code("3");
            int next = s.rows("bus_attendance").size() + 1;
            for (String trip : new String[]{"1", "2"}) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("att_id", "p" + next++);
                row.put("att_date", today);
                row.put("trip_type", trip);
                row.put("student_id", id);
                row.put("in_status", "2");
                row.put("out_status", "2");
                row.put("marked_by", "parent");
                s.rows("bus_attendance").add(row);
            }
            return SchoolServer.code("1");
        });

        // A child's bus trips of one day.
        s.routes.put("Attendance_api/driverDailyAttendance", p -> answer(pick(s.where("bus_attendance",
                "student_id", v(p, "Stu_Id"), "att_date", v(p, "Date")), BUS)));

        // A child's bus trips from the start date to the end date, both included.
        s.routes.put("Attendance_api/busAttendanceReport", p -> {
            String from = p.getOrDefault("Start_date", ""), to = p.getOrDefault("End_date", "");
            List<Map<String, Object>> trips = new ArrayList<>();
            for (Map<String, Object> r : s.where("bus_attendance", "student_id", v(p, "Stu_Id"))) {
                String d = SchoolServer.str(r, "att_date");
                if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0)
                    trips.add(r);
            }
            trips.sort(Comparator.comparing((Map<String, Object> r) -> SchoolServer.str(r, "att_date"))
                    .thenComparing(r -> SchoolServer.str(r, "trip_type")));
            return answer(pick(trips, BUS));
        });
    }

    /** A parameter, "" when the request lacks it (so it still filters). */
    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    /** The student's attendance rows of today that mark an absence. */
    private static List<Map<String, Object>> absentToday(SchoolServer s, String studentId) {
        return s.where("attendance", "student_id", studentId, "att_date", LocalDate.now().toString(), "in_status", "2");
    }

}
