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
        // Fees: pending (action_status 1 open, 2 paid, 3 suspended, 4 receipt under review, 5 refused), paid, receipts.
        s.routes.put("Fees_api/feesPendingDetails", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> f : s.where("fees_pending", "student_id", p.get("Student_Id")))
                result.add(SchoolServer.pick(f, "pending_id", "fees_term", "fees_amount", "reject_reason", "action_status"));
            return result.isEmpty() ? SchoolServer.miss() : SchoolServer.ok(result);
        });
        s.routes.put("Fees_api/feesPaidDetails", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> f : s.where("fees_paid", "student_id", p.get("Student_Id")))
                result.add(SchoolServer.pick(f, "fees_title", "total_fees_amount", "fine_amount", "paid_on"));
            return result.isEmpty() ? SchoolServer.miss() : SchoolServer.ok(result);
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
            return result.isEmpty() ? SchoolServer.miss() : SchoolServer.ok(result);
        });
    }
}
