/*
 * Registers home-time handlers that join a parent's students with their school, branch, class,
 * section, fence and pickup rows. children selects students by parent_id and narrows them by
 * school_id and branch_id only when those are sent, because where skips null values; a missing or
 * empty parent_id gives no children. addAnnouncement sets student_status "1" on each matching
 * pickup row and appends an announcements row, while updatePickupBy and addEditUsers overwrite
 * fields on the stored pickup or parent row, so later reads see these changes. usersList reports
 * the driver found for the first child whose pickup row leads to a pickup_drivers row. Lookups
 * that find no row give "" fields through str and pick rather than failing.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The school server stand-in's endpoints for home time: child status, school QR, pickup, family users and account. */
final class HometimeRoutes {
    private HometimeRoutes() {
    }

    static void register(SchoolServer s) {
        // The schools of the parent's children.
        s.routes.put("Parent_app_api/schoolListParent", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Map<String, Object> st : children(s, p))
                if (!seen.contains(SchoolServer.str(st, "school_id"))) {
                    seen.add(SchoolServer.str(st, "school_id"));
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("school_id", SchoolServer.str(st, "school_id"));
                    row.put("school_name", SchoolServer.str(s.first("schools", "school_id", SchoolServer.str(st, "school_id")), "name"));
                    out.add(row);
                }
            return SchoolServer.answer(out);
        });
        // Each child with its branch's fence and its day's times.
        s.routes.put("Parent_app_api/studentBranchLocationsParent", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> st : children(s, p)) {
                Map<String, Object> row = SchoolServer.pick(st, "student_id", "name", "branch_id");
                row.put("branch_name", SchoolServer.str(s.first("branches", "branch_id", SchoolServer.str(st, "branch_id")), "name"));
                row.putAll(SchoolServer.pick(s.first("branch_fences", "branch_id", SchoolServer.str(st, "branch_id")), "fence_radius", "latitude", "longitude"));
                row.putAll(SchoolServer.pick(s.first("pickups", "student_id", SchoolServer.str(st, "student_id")), "start_time", "end_time"));
                out.add(row);
            }
            return SchoolServer.answer(out);
        });
        // The children (optionally of one school and branch) with class, section and pickup state.
        s.routes.put("Parent_app_api/studentListParent", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> st : children(s, p)) {
                Map<String, Object> row = SchoolServer.pick(st, "student_id", "name", "class_id", "section_id", "branch_id", "belongs_to");
                row.put("class_name", SchoolServer.str(s.first("classes", "class_id", SchoolServer.str(st, "class_id")), "class_name"));
                row.put("section_name", SchoolServer.str(s.first("sections", "section_id", SchoolServer.str(st, "section_id")), "section_name"));
                row.put("student_photo", SchoolServer.str(st, "photo"));
                row.putAll(SchoolServer.pick(s.first("pickups", "student_id", SchoolServer.str(st, "student_id")),
                        "pickup_by", "driver_id", "gate_name", "gate_number", "student_status", "start_time", "end_time"));
                out.add(row);
            }
            return SchoolServer.answer(out);
        });
        // "I have arrived": the children of that branch whom the sender picks up are now waiting.
        s.routes.put("Parent_app_api/addAnnouncement", p -> {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> st : children(s, p)) {
                Map<String, Object> pickup = s.first("pickups", "student_id", SchoolServer.str(st, "student_id"));
                if (pickup != null && (p.get("pickup_by") == null || p.get("pickup_by").equals(SchoolServer.str(pickup, "pickup_by"))))
                    found.add(pickup);
            }
            if (found.isEmpty())
                return SchoolServer.miss();
            for (Map<String, Object> pickup : found) {
                pickup.put("student_status", "1");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("parent_id", p.get("parent_id"));
                row.put("student_id", SchoolServer.str(pickup, "student_id"));
                row.put("branch_id", p.get("branch_id"));
                row.put("pickup_by", SchoolServer.str(pickup, "pickup_by"));
                s.rows("announcements").add(row);
            }
            return SchoolServer.code("1");
        });
        s.routes.put("Parent_app_api/updatePickupBy", p -> {
            Map<String, Object> pickup = s.first("pickups", "student_id", p.get("child_id"));
            if (pickup == null || !List.of("1", "2", "3", "4").contains(p.get("pickup_by")))
                return SchoolServer.miss();
            pickup.put("pickup_by", p.get("pickup_by"));
            return SchoolServer.code("1");
        });
        // The family's contacts and the driver of their children.
        s.routes.put("Parent_app_api/usersList", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            if (parent == null)
                return SchoolServer.miss();
            Map<String, Object> row = SchoolServer.pick(parent, "name", "mobile", "mother_name", "guardian_name", "mother_mobile", "guardian_mobile");
            Map<String, Object> driver = null;
            for (Map<String, Object> st : children(s, p))
                if (driver == null)
                    driver = s.first("pickup_drivers", "driver_id", SchoolServer.str(s.first("pickups", "student_id", SchoolServer.str(st, "student_id")), "driver_id"));
            row.put("driver_id", SchoolServer.str(driver, "driver_id"));
            row.put("driver_name", SchoolServer.str(driver, "name"));
            row.put("driver_mobile", SchoolServer.str(driver, "mobile"));
            return SchoolServer.ok(List.of(row));
        });
        // The father edits the mother's ("2") or the guardian's ("3") details.
        s.routes.put("Parent_app_api/addEditUsers", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            String who = "2".equals(p.get("user_type")) ? "mother_" : "3".equals(p.get("user_type")) ? "guardian_" : null;
            if (parent == null || who == null || p.get("name") == null || p.get("name").isEmpty()
                    || p.get("mobile") == null || p.get("mobile").isEmpty())
                return SchoolServer.miss();
            parent.put(who + "name", p.get("name"));
            parent.put(who + "mobile", p.get("mobile"));
            parent.put(who + "photo", p.getOrDefault("photo", ""));
            return SchoolServer.code("1");
        });
        s.routes.put("Parent_app_api/accountDetails", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            return parent == null ? SchoolServer.miss() : SchoolServer.ok(List.of(SchoolServer.pick(parent, "name", "email", "mobile")));
        });
        // The school's (and branch's) gate codes: qr_for "1" for parents, "2" for drivers.
        s.routes.put("Gatekeeper_app_api/qrAuthCode", p -> SchoolServer.answer(SchoolServer.pick(
                s.where("qr_codes", "school_id", p.get("school_id"), "branch_id", p.get("branch_id")), "qr_for", "auth_code")));
    }

    /** The parent's children, narrowed to a school and branch when those are given. */
    private static List<Map<String, Object>> children(SchoolServer s, Map<String, String> p) {
        if (p.get("parent_id") == null || p.get("parent_id").isEmpty())
            return new ArrayList<>();
        return s.where("students", "parent_id", p.get("parent_id"), "school_id", p.get("school_id"), "branch_id", p.get("branch_id"));
    }
}
