package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stubs.server.SchoolServer.answer;

/** The school server stand-in's endpoints for noticeboard, notices to parents, daily updates, alerts and events. */
final class NoticeRoutes {
    private NoticeRoutes() {
    }

    static void register(SchoolServer s) {
        // E1: the notices of the listed branches ("1,2") and type, in stored order.
        s.routes.put("Notification_api/noticeboard", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> n : s.where("noticeboard", "type", p.get("Type")))
                if (in(p.get("branch_id"), SchoolServer.str(n, "branch_id")))
                    result.add(SchoolServer.pick(n, "notice_id", "notice_title", "notice", "reciever", "create_timestamp"));
            return answer(result);
        });
        // E3: the parent's notices not yet acknowledged. notice_id is the id of the parent's copy
        // (a row of parent_notice_receivers), since the acknowledgement sends no parent_id.
        s.routes.put("Notification_api/newNoticeParent", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> r : s.where("parent_notice_receivers", "parent_id", nonNull(p.get("parent_id")), "seen_status", "0"))
                result.add(notice(s, r, "notice_id", "notice_number", "notice", "added_on"));
            return answer(result);
        });
        // E4: acknowledges the parent's copy with the remark.
        s.routes.put("Notification_api/noticeSeenParent", p -> {
            Map<String, Object> r = s.first("parent_notice_receivers", "id", p.get("notice_id"));
            if (r == null)
                return SchoolServer.miss();
            r.put("seen_status", "1");
            r.put("remarks", p.getOrDefault("remarks", ""));
            return SchoolServer.code("1");
        });
        // E5: the parent's notices added between the two days, both included, seen or not.
        s.routes.put("Notification_api/noticeHistoryParent", p -> {
            String from = nonNull(p.get("from_date")), to = nonNull(p.get("to_date"));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> r : s.where("parent_notice_receivers", "parent_id", nonNull(p.get("parent_id")))) {
                Map<String, Object> row = notice(s, r, "notice_id", "notice_number", "notice", "added_on", "parent_id", "seen_status", "remarks");
                String day = SchoolServer.str(row, "added_on");
                day = day.length() < 10 ? day : day.substring(0, 10);
                if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0)
                    result.add(row);
            }
            return answer(result);
        });
        // E6: the updates of one class and section.
        s.routes.put("DailyUpdate_api/updates", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> u : s.where("daily_updates", "class_id", nonNull(p.get("Class_Id")), "section_id", nonNull(p.get("Section_Id"))))
                result.add(SchoolServer.pick(u, "Update_Id", "Todays_Update", "Date", "class_id"));
            return answer(result);
        });
        // E7: the parent's alerts; status "1" unread, "2" read.
        s.routes.put("Attendance_api/notification_alerts", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> a : s.where("parent_alerts", "parent_id", nonNull(p.get("parent_id"))))
                result.add(SchoolServer.pick(a, "id", "alert_msg", "alert_on", "status"));
            return answer(result);
        });
        // E9: marks the listed alerts ("4,7") read.
        s.routes.put("Notification_api/changeAlertStatus", p -> {
            int changed = 0;
            for (Map<String, Object> a : s.rows("parent_alerts"))
                if (in(p.get("alert_id"), SchoolServer.str(a, "id"))) {
                    a.put("status", "2");
                    changed++;
                }
            return SchoolServer.code(changed > 0 ? "1" : "0");
        });
        // E10-E12: events and exams of the listed sections, vacations and breaks of the academic year.
        s.routes.put("Events_api/event", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> e : s.rows("school_events"))
                if (in(p.get("section_id"), SchoolServer.str(e, "section_id")))
                    result.add(SchoolServer.pick(e, "event_id", "title", "event_info", "event_date", "added_on", "updated_on"));
            return answer(result);
        });
        s.routes.put("Events_api/vacations_breaks", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> v : s.where("vacations_breaks", "ac_id", nonNull(p.get("ac_id"))))
                result.add(SchoolServer.pick(v, "_id", "title", "from_date", "to_date", "status"));
            return answer(result);
        });
        s.routes.put("Events_api/exam_dates", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> e : s.rows("exam_dates"))
                if (in(p.get("section_id"), SchoolServer.str(e, "section_id")))
                    result.add(SchoolServer.pick(e, "exam_id", "name", "from_date", "to_date"));
            return answer(result);
        });
    }

    /** The parent's copy joined with its notice; notice_id is the copy's id. */
    private static Map<String, Object> notice(SchoolServer s, Map<String, Object> receiver, String... columns) {
        Map<String, Object> joined = new java.util.LinkedHashMap<>(s.first("parent_notices", "notice_id", SchoolServer.str(receiver, "notice_id")));
        joined.putAll(receiver);
        joined.put("notice_id", SchoolServer.str(receiver, "id"));
        return SchoolServer.pick(joined, columns);
    }

    /** Whether a comma-separated list holds the value. */
    private static boolean in(String list, String value) {
        return list != null && Arrays.asList(list.split(",")).contains(value);
    }

    /** A parameter the request left out matches nothing (where() would take null as no condition). */
    private static String nonNull(String v) {
        return v == null ? "\u0000" : v;
    }
}
