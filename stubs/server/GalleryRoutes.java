/*
 * Registers handlers in the shared routes map for albums, posts, likes, comments and parent
 * feedback, each answering from the server's in-memory tables through where, first and pick. Album
 * and post reads keep rows whose branch_id and division_id match the same position in the sent
 * comma lists, so the i-th branch pairs with the i-th division. The write calls (likePost,
 * commentPost and insertParentFeedBack) check that the named parent, post or driver exists, then
 * append a row and answer code "1"; otherwise they give the "0" answer from miss. New like and
 * comment ids are one more than the largest id in the table, so every stored id in that column
 * must parse as an integer. Driver details come from the handler registered as
 * DriverList_api/DriverDetailsByDriver, so that route must be in the map before a feedback call
 * runs. Report dates are compared as strings, so the stored and requested dates need a common
 * format such as yyyy-MM-dd.
 */
package stubs.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The school server stand-in's endpoints for gallery, live feed and feedback. */
final class GalleryRoutes {
    private GalleryRoutes() {
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(SchoolServer s) {
        // Albums of the children's branch and division pairs, one row per photo (photo file: gallery/{Gal_Id}.png).
        s.routes.put("Gallery_api/gallery", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> album : s.rows("albums"))
                if (inPairs(album, p))
                    for (Map<String, Object> img : s.where("gallery_images", "Album_Id", SchoolServer.str(album, "Album_Id"))) {
                        Map<String, Object> row = SchoolServer.pick(img, "Gal_Id", "Gal_Desc", "Album_Id");
                        row.put("Album_title", SchoolServer.str(album, "Album_title"));
                        result.add(row);
                    }
            return SchoolServer.answer(result);
        });
        // Posts of those pairs (all posts when none are given), oldest first, with their counts; media
        // paths become URLs under the uploads folder ("~" joins several images).
        s.routes.put("Livefeed_api/livefeed", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> post : s.rows("posts")) {
                if (!inPairs(post, p))
                    continue;
                Map<String, Object> row = SchoolServer.pick(post, "Post_Id", "Post_Title", "Post_Descript", "Post_Type",
                        "Post_ById", "Post_ByName", "Post_Time");
                List<String> media = new ArrayList<>();
                for (String part : SchoolServer.str(post, "Post_Details").split("~"))
                    media.add(part.startsWith("http") ? part : s.url() + "uploads/" + part);
                row.put("Post_Details", String.join("~", media));
                String id = SchoolServer.str(post, "Post_Id");
                row.put("Comment_Count", String.valueOf(s.where("comments", "Post_Id", id).size()));
                row.put("Like_Count", String.valueOf(s.where("likes", "Post_Id", id).size()));
                result.add(row);
            }
            result.sort(Comparator.comparing(r -> SchoolServer.str(r, "Post_Time")));
            return SchoolServer.answer(result);
        });
        s.routes.put("Like_api/likes", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> like : s.rows("likes"))
                result.add(SchoolServer.pick(like, "Like_Id", "Like_Status", "Like_ById", "Like_ByName", "Post_Id", "Liked_On"));
            return SchoolServer.ok(result);
        });
        // One star per parent and post; the name is the parent's when the call does not send it.
        s.routes.put("Like_api/likePost", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("Like_ById"));
            if (parent == null || s.first("posts", "Post_Id", p.get("Post_Id")) == null
                    || !s.where("likes", "Post_Id", p.get("Post_Id"), "Like_ById", p.get("Like_ById")).isEmpty())
                return SchoolServer.miss();
            Map<String, Object> like = new LinkedHashMap<>();
            like.put("Like_Id", nextId(s.rows("likes"), "Like_Id"));
            like.put("Like_Status", p.getOrDefault("Like_Status", "1"));
            like.put("Like_ById", p.get("Like_ById"));
            like.put("Like_ByName", p.getOrDefault("Like_ByName", SchoolServer.str(parent, "name")));
            like.put("Post_Id", p.get("Post_Id"));
            like.put("Liked_On", LocalDateTime.now().format(STAMP));
            s.rows("likes").add(like);
            return SchoolServer.code("1");
        });
        s.routes.put("Comment_api/comments", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> c : s.where("comments", "Post_Id", p.get("Post_Id")))
                result.add(SchoolServer.pick(c, "comment_Id", "Comment_Content", "Comment_ById", "Comment_ByName", "Post_Id", "Comment_On"));
            return SchoolServer.answer(result);
        });
        // The text arrives URLEncoder-encoded in a path segment, so "+" stands for a space. A blank text is refused.
        s.routes.put("Comment_api/commentPost", p -> {
            String text = p.getOrDefault("Comment_Content", "").replace('+', ' ');
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("Comment_ById"));
            if (text.isBlank() || parent == null || s.first("posts", "Post_Id", p.get("Post_Id")) == null)
                return SchoolServer.miss();
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("comment_Id", nextId(s.rows("comments"), "comment_Id"));
            c.put("Comment_Content", text);
            c.put("Comment_ById", p.get("Comment_ById"));
            c.put("Comment_ByName", SchoolServer.str(parent, "name"));
            c.put("Post_Id", p.get("Post_Id"));
            c.put("Comment_On", LocalDateTime.now().format(STAMP));
            s.rows("comments").add(c);
            return SchoolServer.code("1");
        });

        s.routes.put("Parent_api/FeedbackCategory", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> c : s.where("feedback_categories", "branch_id", p.get("branch_id")))
                result.add(SchoolServer.pick(c, "id", "title"));
            return SchoolServer.answer(result);
        });
        // Kept when the parent and driver exist, the message is not blank and every category is the branch's.
        s.routes.put("Parent_api/insertParentFeedBack", p -> {
            String categories = p.getOrDefault("Feedback_category_ids", "");
            boolean known = !categories.isEmpty();
            for (String id : categories.split(","))
                known &= !s.where("feedback_categories", "id", id, "branch_id", p.get("Branch_id")).isEmpty();
            if (!known || p.getOrDefault("Message", "").isBlank() || p.getOrDefault("Feedback_Date", "").isEmpty()
                    || s.first("parents", "parent_id", p.get("parent_id")) == null
                    || driver(s, p.get("driver_id")) == null)
                return SchoolServer.miss();
            s.rows("parent_feedbacks").add(SchoolServer.pick(new LinkedHashMap<>(p), "Feedback_Date",
                    "Feedback_category_ids", "Branch_id", "Message", "parent_id", "driver_id"));
            return SchoolServer.code("1");
        });
        // Feedback on the branch's driver between the two dates (inclusive), with the category titles.
        s.routes.put("Parent_api/FeedbackCategoryReport", p -> {
            String from = p.getOrDefault("Start_Date", ""), to = p.getOrDefault("End_Date", "");
            Map<String, Object> driver = driver(s, p.get("driver_id"));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> f : s.where("parent_feedbacks", "Branch_id", p.get("branch_id"), "driver_id", p.get("driver_id"))) {
                String date = SchoolServer.str(f, "Feedback_Date");
                if (driver == null || date.compareTo(from) < 0 || date.compareTo(to) > 0)
                    continue;
                List<String> titles = new ArrayList<>();
                for (String id : SchoolServer.str(f, "Feedback_category_ids").split(","))
                    titles.add(SchoolServer.str(s.first("feedback_categories", "id", id), "title"));
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("date", date);
                row.put("driver_name", SchoolServer.str(driver, "name"));
                row.put("plate_number", SchoolServer.str(driver, "plate_number"));
                row.put("message", SchoolServer.str(f, "Message"));
                row.put("feedback_category_name", String.join(", ", titles));
                result.add(row);
            }
            return SchoolServer.answer(result);
        });
    }

    /** Whether the row's branch_id and division_id stand at the same place in the comma lists (or no lists were sent). */
    private static boolean inPairs(Map<String, Object> row, Map<String, String> p) {
        if (p.get("branch_id") == null)
            return true;
        List<String> branches = Arrays.asList(p.get("branch_id").split(","));
        List<String> divisions = Arrays.asList(p.getOrDefault("division_id", "").split(","));
        for (int i = 0; i < branches.size() && i < divisions.size(); i++)
            if (branches.get(i).equals(SchoolServer.str(row, "branch_id")) && divisions.get(i).equals(SchoolServer.str(row, "division_id")))
                return true;
        return false;
    }

    /** The driver's name and the plate of the bus the driver drives, as DriverDetailsByDriver answers them. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> driver(SchoolServer s, String driverId) {
        Object answer = s.routes.get("DriverList_api/DriverDetailsByDriver").handle(Map.of("driver_id", driverId == null ? "" : driverId));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) answer).get("result_arr");
        return rows == null || rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private static String nextId(List<Map<String, Object>> rows, String column) {
        int max = 0;
        for (Map<String, Object> r : rows)
            max = Math.max(max, Integer.parseInt(SchoolServer.str(r, column)));
        return String.valueOf(max + 1);
    }
}
