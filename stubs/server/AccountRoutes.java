package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.SchoolServer.answer;
import static stubs.server.SchoolServer.code;
import static stubs.server.SchoolServer.miss;
import static stubs.server.SchoolServer.ok;
import static stubs.server.SchoolServer.pick;
import static stubs.server.SchoolServer.str;

/** The school server stand-in's endpoints for account screens, the other ways to log in and the request corner. */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(SchoolServer s) {
        // Forgot password: a reset is recorded for a registered email (father's, mother's or guardian's).
        s.routes.put("Parent_Login_api/forgotPassword", p -> {
            Map<String, Object> parent = s.parentByEmail(p.get("Parent_Email"), null, null);
            Map<String, Object> answer = code(parent == null ? "0" : "1");
            if (parent == null) {
                answer.put("message", "Email not registered");
                return answer;
            }
            Map<String, Object> reset = new LinkedHashMap<>();
            reset.put("parent_id", str(parent, "parent_id"));
            reset.put("email", p.get("Parent_Email"));
            s.rows("password_resets").add(reset);
            answer.put("message", "Password reset details have been sent to " + p.get("Parent_Email"));
            return answer;
        });

        // The parent's PIN for the leave and mark-absent screens: set, and reset to "0" (none).
        s.routes.put("Parent_Login_api/setPasscode", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            String pin = p.get("passcode");
            if (parent == null || pin == null || !pin.matches("\\d{4}"))
                return miss();
            parent.put("app_passcode", pin);
            return code("1");
        });
        s.routes.put("Parent_Login_api/forgotPasscode", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            Map<String, Object> answer = code(parent == null ? "0" : "1");
            if (parent != null)
                parent.put("app_passcode", "0");
            answer.put("message", parent == null ? "Parent not found" : "Your passcode has been reset");
            return answer;
        });

        // Help videos for one app ("for": 1 the parents' app), with the video's full address.
        s.routes.put("Settings_api/helpVideos", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> v : s.where("help_videos", "for", p.get("for"))) {
                Map<String, Object> row = pick(v, "help_id", "title", "language");
                row.put("video_link", s.url() + "uploads/" + str(v, "video_link"));
                result.add(row);
            }
            return answer(result);
        });

        // Edits the father's name, email and mobile; "200" means done.
        s.routes.put("Attendance_api/updateParentDetails", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            if (parent == null)
                return miss();
            for (String field : new String[]{"name", "email", "mobile"})
                if (p.get(field) == null || p.get(field).isEmpty())
                    return miss();
            for (String field : new String[]{"name", "email", "mobile"})
                parent.put(field, p.get(field));
            return code("200");
        });

        // A child's photo: the uploaded file moves to uploads/student/<school_id>/ and becomes the student's photo.
        s.routes.put("Upload/uploadstudent", p -> {
            Map<String, Object> student = s.first("students", "student_id", p.get("student_id"));
            String image = p.get("image");
            if (student == null || image == null || !image.startsWith("incoming/"))
                return miss();
            String photo = str(student, "school_id") + "/" + image.substring("incoming/".length());
            try {
                Path to = s.uploadsDir.resolve("student").resolve(photo);
                Files.createDirectories(to.getParent());
                Files.move(s.uploadsDir.resolve(image), to, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            student.put("photo", photo);
            return code("1");
        });

        // A student's profile: the student with class and section, its profile row and its parent's details.
        s.routes.put("Students_api/StudentDetailsById", p -> {
            Map<String, Object> st = s.first("students", "student_id", p.get("student_id"));
            if (st == null)
                return miss();
            Map<String, Object> parent = s.first("parents", "parent_id", str(st, "parent_id"));
            Map<String, Object> profile = s.first("student_profiles", "student_id", str(st, "student_id"));
            Map<String, Object> row = pick(st, "student_id", "name", "photo");
            row.put("class_name", str(s.first("classes", "class_id", str(st, "class_id")), "class_name"));
            row.put("section_name", str(s.first("sections", "section_id", str(st, "section_id")), "section_name"));
            row.putAll(pick(profile, "blood_group", "student_iqama", "roll_number", "door_number", "Street_Name", "Area",
                    "Landmark", "pincode", "Document_Status", "Admission_Status", "Father_Secondary_Mobile",
                    "Mother_Secondary_Mobile", "attendance_percentage", "fees_status"));
            row.put("father_name", str(parent, "name"));
            row.put("mother_name", str(parent, "mother_name"));
            row.put("Father_Primary_Mobile", str(parent, "mobile"));
            row.put("Mother_Primary_Mobile", str(parent, "mother_mobile"));
            row.put("child_count", String.valueOf(s.where("students", "parent_id", str(st, "parent_id")).size()));
            return ok(List.of(row));
        });

        // Chat contacts: the admins of the parent's branch and the teachers of the children's sections.
        s.routes.put("Chat_api/contactList", p -> {
            Map<String, Object> parent = s.first("parents", "parent_id", p.get("parent_id"));
            if (parent == null)
                return miss();
            List<Map<String, Object>> admins = pick(s.where("admins", "branch_id", str(parent, "branch_id")), "admin_id", "admin_name");
            List<Map<String, Object>> teachers = new ArrayList<>();
            for (Map<String, Object> st : s.where("students", "parent_id", str(parent, "parent_id")))
                for (Map<String, Object> t : s.where("class_teachers", "section_id", str(st, "section_id"))) {
                    Map<String, Object> row = pick(t, "teacher_id", "teacher_name");
                    if (!teachers.contains(row))
                        teachers.add(row);
                }
            Map<String, Object> answer = code("1");
            answer.put("admins", admins);
            answer.put("teachers", teachers);
            return answer;
        });
    }
}
