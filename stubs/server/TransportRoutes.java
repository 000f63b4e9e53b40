package stubs.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The school server stand-in's endpoints for transport and fees. */
final class TransportRoutes {
    private TransportRoutes() {
    }

    static void register(SchoolServer s) {
        // Transport: drivers drive buses; a bus runs routes (routebus_ass_id, trip_type 1 pickup / 2 drop) whose
        // route_stops list the students in stop order; bus_positions are the bus's fixes per route and date.
        SchoolServer.Handler childIDs = s.routes.get("Parent_Login_api/childIDs");
        s.routes.put("Parent_Login_api/childIDs", p -> {
            Map<String, Object> answer = (Map<String, Object>) childIDs.handle(p);
            for (Map<String, Object> row : (List<Map<String, Object>>) answer.getOrDefault("result_arr", List.of())) {
                row.put("pickup_route_id", routeOf(s, SchoolServer.str(row, "student_id"), "1"));
                row.put("drop_route_id", routeOf(s, SchoolServer.str(row, "student_id"), "2"));
            }
            return answer;
        });
        s.routes.put("DriverList_api/DriverDetailsByStudent", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> bus : busesOf(s, s.where("route_stops", "student_id", p.get("stu_id")))) {
                Map<String, Object> driver = s.first("drivers", "driver_id", SchoolServer.str(bus, "driver_id"));
                Map<String, Object> admin = s.first("transport_admins", "branch_id", SchoolServer.str(bus, "branch_id"));
                Map<String, Object> row = SchoolServer.pick(bus, "plate_number", "bus_name");
                row.putAll(SchoolServer.pick(driver, "name", "mobile", "photo"));
                row.put("transport_admin", SchoolServer.str(admin, "name"));
                row.put("transport_mobile", SchoolServer.str(admin, "mobile"));
                result.add(row);
            }
            return SchoolServer.answer(result);
        });
        s.routes.put("DriverList_api/BusDetailsByParent", p -> {
            List<Map<String, Object>> stops = new ArrayList<>();
            for (Map<String, Object> st : s.where("students", "parent_id", p.get("parent_id")))
                stops.addAll(s.where("route_stops", "student_id", SchoolServer.str(st, "student_id")));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> bus : busesOf(s, stops))
                result.add(SchoolServer.pick(bus, "driver_id", "bus_id", "bus_name", "branch_id"));
            return SchoolServer.answer(result);
        });
        // The driver's ratings are the averages of the parents' reviews, "0" before any.
        s.routes.put("DriverList_api/DriverDetailsByDriver", p -> {
            Map<String, Object> driver = s.first("drivers", "driver_id", p.get("driver_id"));
            if (driver == null)
                return SchoolServer.miss();
            Map<String, Object> row = SchoolServer.pick(driver, "driver_id", "name", "mobile", "photo");
            row.put("plate_number", SchoolServer.str(s.first("buses", "driver_id", p.get("driver_id")), "plate_number"));
            List<Map<String, Object>> reviews = s.where("driver_reviews", "driver_id", p.get("driver_id"));
            for (String[] key : new String[][]{{"speed_limit", "speed"}, {"time_maitanance", "time_maintain"}, {"rash_driving", "rash_driving"}})
                row.put(key[0], reviews.isEmpty() ? "0" : String.valueOf(reviews.stream()
                        .mapToDouble(r -> Double.parseDouble(SchoolServer.str(r, key[1]))).average().getAsDouble()));
            return SchoolServer.ok(List.of(row));
        });
        // One review per parent and driver; a new one replaces the parent's earlier review.
        s.routes.put("DriverList_api/addDriverMeritReview", p -> {
            if (s.first("drivers", "driver_id", p.get("Driver_Id")) == null || s.first("parents", "parent_id", p.get("parent_id")) == null)
                return SchoolServer.miss();
            for (String k : new String[]{"speed", "rash_driving", "time_maintain"})
                if (!rating(p.get(k)))
                    return SchoolServer.miss();
            s.rows("driver_reviews").removeAll(s.where("driver_reviews", "driver_id", p.get("Driver_Id"), "parent_id", p.get("parent_id")));
            Map<String, Object> review = new LinkedHashMap<>();
            review.put("driver_id", p.get("Driver_Id"));
            review.put("parent_id", p.get("parent_id"));
            for (String k : new String[]{"speed", "rash_driving", "time_maintain"})
                review.put(k, p.get(k));
            s.rows("driver_reviews").add(review);
            return SchoolServer.code("1");
        });
        s.routes.put("GetRouteDetails_api/listArea", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> a : s.where("areas", "branch_id", p.get("branch_id")))
                result.add(SchoolServer.pick(a, "area_id", "area_name"));
            return SchoolServer.answer(result);
        });
        // request_for 1 (a new place on a bus: area of the student's branch and home point needed) or 2 (cancel);
        // journey_type 1 (one way, trip 1 pickup or 2 drop) or 2 (both ways, trip 3). "3" while the same kind is open.
        s.routes.put("GetRouteDetails_api/transportRequest", p -> {
            Map<String, Object> student = s.first("students", "student_id", p.get("user_id"));
            String journey = p.get("journey_type"), trip = p.get("trip_type"), kind = p.get("request_for");
            if (student == null || !"student".equals(p.get("user_type")) || !List.of("1", "2").contains(kind)
                    || !("1".equals(journey) && List.of("1", "2").contains(trip) || "2".equals(journey) && "3".equals(trip)))
                return SchoolServer.miss();
            if ("1".equals(kind) && (s.where("areas", "area_id", p.get("area_id"), "branch_id", SchoolServer.str(student, "branch_id")).isEmpty()
                    || !number(p.get("latitude")) || !number(p.get("longitude"))))
                return SchoolServer.miss();
            if (!s.where("transport_requests", "user_id", p.get("user_id"), "request_for", kind, "status", "open").isEmpty())
                return SchoolServer.code("3");
            Map<String, Object> request = new LinkedHashMap<>();
            for (String k : new String[]{"user_id", "user_type", "request_for", "area_id", "journey_type", "trip_type", "latitude", "longitude"})
                request.put(k, p.get(k));
            request.put("status", "open");
            s.rows("transport_requests").add(request);
            return SchoolServer.code("1");
        });
        s.routes.put("GetRouteDetails_api/getRouteForParent", p -> {
            List<Map<String, Object>> stops = s.where("route_stops", "routebus_ass_id", p.get("route_bus_ass_id"));
            if (s.where("route_stops", "routebus_ass_id", p.get("route_bus_ass_id"), "student_id", p.get("student_id")).isEmpty())
                return SchoolServer.miss();
            stops.sort(java.util.Comparator.comparingInt(r -> Integer.parseInt(SchoolServer.str(r, "stop_order"))));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> stop : stops) {
                Map<String, Object> row = SchoolServer.pick(stop, "student_id", "in_status", "out_status");
                row.put("parent_id", SchoolServer.str(s.first("students", "student_id", SchoolServer.str(stop, "student_id")), "parent_id"));
                result.add(row);
            }
            return SchoolServer.ok(result);
        });
        // The bus's latest fix of that date on the route, or (by Stu_Id) on any route of that student, with its trip.
        s.routes.put("BusCoordinates_api/getCoordinates", p -> {
            List<String> routes = new ArrayList<>();
            if (p.get("routebus_ass_id") != null)
                routes.add(p.get("routebus_ass_id"));
            else
                for (Map<String, Object> stop : s.where("route_stops", "student_id", p.get("Stu_Id")))
                    routes.add(SchoolServer.str(stop, "routebus_ass_id"));
            Map<String, Object> latest = null;
            for (String route : routes)
                for (Map<String, Object> fix : s.where("bus_positions", "routebus_ass_id", route, "date", p.get("Date")))
                    if (latest == null || SchoolServer.str(fix, "time").compareTo(SchoolServer.str(latest, "time")) > 0)
                        latest = fix;
            if (latest == null)
                return SchoolServer.miss();
            Map<String, Object> row = SchoolServer.pick(latest, "latitude", "langitude", "cur_speed", "status");
            row.put("trip_type", SchoolServer.str(s.first("bus_routes", "routebus_ass_id", SchoolServer.str(latest, "routebus_ass_id")), "trip_type"));
            return SchoolServer.ok(List.of(row));
        });
        // The alert radius of all the parent's children; trip_type is the app's trip label (pickup, else drop).
        s.routes.put("Students_api/updateStudentRadius", p -> {
            List<Map<String, Object>> children = s.where("students", "parent_id", p.get("parent_id"));
            if (children.isEmpty() || p.get("radius") == null || !p.get("radius").matches("\\d+"))
                return SchoolServer.miss();
            for (Map<String, Object> st : children)
                st.put("pickup".equalsIgnoreCase(p.get("trip_type")) ? "pickup_radius" : "drop_radius", p.get("radius"));
            return SchoolServer.code("1");
        });
        // The child's home point, which childIDs then returns.
        s.routes.put("Students_api/updateHomeLocation", p -> {
            List<Map<String, Object>> found = s.where("students", "student_id", p.get("student_id"), "parent_id", p.get("parent_id"));
            if (found.isEmpty() || p.get("parent_id") == null || !number(p.get("latitude")) || !number(p.get("longitude")))
                return SchoolServer.miss();
            found.get(0).put("latitude", p.get("latitude"));
            found.get(0).put("longitude", p.get("longitude"));
            return SchoolServer.code("1");
        });

        // Fees: pending (action_status 1 open, 2 paid, 3 suspended, 4 receipt under review, 5 refused), paid, receipts.
        s.routes.put("Fees_api/feesPendingDetails", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> f : s.where("fees_pending", "student_id", p.get("Student_Id")))
                result.add(SchoolServer.pick(f, "pending_id", "fees_term", "fees_amount", "reject_reason", "action_status"));
            return SchoolServer.answer(result);
        });
        s.routes.put("Fees_api/feesPaidDetails", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> f : s.where("fees_paid", "student_id", p.get("Student_Id")))
                result.add(SchoolServer.pick(f, "fees_title", "total_fees_amount", "fine_amount", "paid_on"));
            return SchoolServer.answer(result);
        });
        // A receipt is taken for an open or refused fee of that student; the fee then waits for review.
        s.routes.put("Fees_api/uploadFeesReceipt", p -> {
            Map<String, Object> fee = s.first("fees_pending", "pending_id", p.get("pending_id"));
            String image = p.get("image");
            if (fee == null || !SchoolServer.str(fee, "student_id").equals(p.get("student_id"))
                    || !List.of("1", "5").contains(SchoolServer.str(fee, "action_status"))
                    || image == null || !image.startsWith("incoming/"))
                return SchoolServer.miss();
            fee.put("action_status", "4");
            fee.put("reject_reason", "");
            Map<String, Object> receipt = new LinkedHashMap<>();
            receipt.put("pending_id", p.get("pending_id"));
            receipt.put("student_id", p.get("student_id"));
            receipt.put("image", image);
            receipt.put("uploaded_on", LocalDate.now().toString());
            receipt.put("action_status", "4");
            receipt.put("reject_reason", "");
            s.rows("fees_receipts").add(receipt);
            return SchoolServer.code("1");
        });
        s.routes.put("Fees_api/feesReceiptStatus", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> r : s.where("fees_receipts", "student_id", p.get("Student_Id"))) {
                Map<String, Object> row = SchoolServer.pick(s.first("fees_pending", "pending_id", SchoolServer.str(r, "pending_id")),
                        "fees_term", "fees_amount");
                row.putAll(SchoolServer.pick(r, "uploaded_on", "action_status", "reject_reason"));
                result.add(row);
            }
            return SchoolServer.answer(result);
        });
    }

    /** The route of that trip type (1 pickup, 2 drop) with a stop for the student, or "". */
    static String routeOf(SchoolServer s, String studentId, String tripType) {
        for (Map<String, Object> stop : s.where("route_stops", "student_id", studentId))
            if (!s.where("bus_routes", "routebus_ass_id", SchoolServer.str(stop, "routebus_ass_id"), "trip_type", tripType).isEmpty())
                return SchoolServer.str(stop, "routebus_ass_id");
        return "";
    }

    /** The buses (each once) that run the routes of these stops. */
    static List<Map<String, Object>> busesOf(SchoolServer s, List<Map<String, Object>> stops) {
        List<Map<String, Object>> buses = new ArrayList<>();
        for (Map<String, Object> stop : stops) {
            Map<String, Object> route = s.first("bus_routes", "routebus_ass_id", SchoolServer.str(stop, "routebus_ass_id"));
            Map<String, Object> bus = s.first("buses", "bus_id", SchoolServer.str(route, "bus_id"));
            if (bus != null && !buses.contains(bus))
                buses.add(bus);
        }
        return buses;
    }

    static boolean number(String v) {
        try {
            Double.parseDouble(v);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean rating(String v) {
        return number(v) && Double.parseDouble(v) >= 0 && Double.parseDouble(v) <= 5;
    }
}
