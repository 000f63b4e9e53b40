package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.SchoolServer.answer;
import static stubs.server.SchoolServer.pick;

/** The school server stand-in's endpoints for timetable, syllabus, teach plan, study material, assignments, marks and evaluation. */
final class CurriculumRoutes {
    private CurriculumRoutes() {
    }

    static void register(SchoolServer s) {
        // A class section's timetable of one academic year, with subject names.
        s.routes.put("ClassRoutine_api/classRoutine", p -> answer(withSubject(s, s.where("routine_slots",
                "class_id", p.get("class_id"), "section_id", p.get("section_id"), "ac_id", p.get("ac_id")),
                "class_routine_id", "class_id", "start_time", "end_time", "teacher_name", "day")));
        s.routes.put("SubjectsList_api/subjectList", p -> answer(pick(s.where("class_subjects", "class_id", p.get("Class_Id")),
                "subject_id", "name")));
        s.routes.put("Syllabus_api/syllabus", p -> answer(pick(s.where("syllabus_topics",
                "class_id", p.get("class_id"), "ac_id", p.get("ac_id")),
                "academic_syllabus_id", "title", "description", "file_name", "subject_id")));
        s.routes.put("Syllabus_api/studyMaterial", p -> answer(withSubject(s, s.where("study_materials",
                "class_id", p.get("class_id"), "ac_id", p.get("ac_id")),
                "subject_id", "title", "description", "file_name", "timestamp")));

        // Teach plan: the section's plan days, and which of them have progress (with its status).
        s.routes.put("TeachPlan_api/teachPlanDates", p -> {
            Set<String> days = new LinkedHashSet<>();
            for (Map<String, Object> d : s.where("teach_plan_days", "class_id", p.get("class_id"),
                    "section_id", p.get("section_id"), "ac_id", p.get("ac_id")))
                days.add(SchoolServer.str(d, "date"));
            if (days.isEmpty())
                return SchoolServer.miss();
            Map<String, Map<String, Object>> status = new LinkedHashMap<>();
            for (Map<String, Object> pr : progressOf(s, p.get("class_id"), p.get("section_id"), p.get("ac_id"), null))
                if (days.contains(SchoolServer.str(pr, "date")))
                    status.putIfAbsent(SchoolServer.str(pr, "date"), SchoolServer.pick(pr, "date", "status"));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("all_dates", new ArrayList<>(days));
            result.put("status_deails", new ArrayList<>(status.values()));
            Map<String, Object> answer = SchoolServer.code("1");
            answer.put("result_arr", result);
            return answer;
        });
        s.routes.put("TeachPlan_api/teachPlanJsonKey", p -> answer(pick(s.where("teach_plan_keys",
                "branch_id", p.get("branch_id"), "division_id", p.get("division_id")), "key_name")));
        // The child's timetable slots of that date that have a teach plan, in time order.
        s.routes.put("TeachPlan_api/timetableWithTeachPlanForParent", p -> {
            Map<String, Object> st = s.first("students", "student_id", p.get("student_id"));
            if (st == null)
                return SchoolServer.miss();
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> pr : progressOf(s, SchoolServer.str(st, "class_id"), SchoolServer.str(st, "section_id"),
                    p.get("ac_id"), p.get("date"))) {
                Map<String, Object> slot = s.first("routine_slots", "class_routine_id", SchoolServer.str(pr, "class_routine_id"));
                Map<String, Object> row = SchoolServer.pick(pr, "progress_id", "teacher_id", "plan_id", "plan_data", "page_no",
                        "date", "status", "remarks", "class_routine_id");
                row.putAll(SchoolServer.pick(slot, "subject_id", "class_id", "section_id", "start_time", "end_time", "teacher_name"));
                row.put("subject_name", subjectName(s, slot));
                row.putAll(classAndSection(s, st));
                result.add(row);
            }
            result.sort(Comparator.comparing(r -> SchoolServer.str(r, "start_time")));
            return answer(result);
        });

        s.routes.put("Homework_api/assignment", p -> answer(pick(s.where("assignments", "class_id", p.get("class_id"),
                "section_id", p.get("section_id"), "ac_id", p.get("ac_id")),
                "assignment_id", "subject_id", "title", "description", "assignment_doc_url", "due_date", "added_on")));

        // Marksheet: terms of the branch's year, exams of a section, a child's marks in an exam, grade bands.
        s.routes.put("Marksheet_api/listSemesters", p -> answer(pick(s.where("semesters", "branch_id", p.get("branch_id"),
                "ac_id", p.get("ac_id")), "_id", "semester")));
        s.routes.put("Marksheet_api/listExams", p -> answer(pick(s.where("exams", "section_id", p.get("sec_id")),
                "exam_id", "semester_id", "name", "from_date", "to_date")));
        s.routes.put("Marksheet_api/childMarksReport", p -> {
            Map<String, Object> st = s.first("students", "student_id", p.get("child_id"));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> m : s.where("exam_marks", "exam_id", p.get("exam_id"), "student_id", p.get("child_id"))) {
                Map<String, Object> row = SchoolServer.pick(m, "mark_id", "student_id", "subject_id", "exam_id",
                        "mark_obtained", "total_marks", "comment");
                row.putAll(SchoolServer.pick(st, "class_id", "section_id"));
                row.put("subject_name", subjectName(s, m));
                row.put("exam_name", SchoolServer.str(s.first("exams", "exam_id", SchoolServer.str(m, "exam_id")), "name"));
                result.add(row);
            }
            return answer(result);
        });
        s.routes.put("Marksheet_api/listGrades", p -> answer(pick(s.where("grades", "class_id", p.get("class_id")),
                "grade_id", "name", "mark_from", "mark_upto")));

        // Evaluation: scholastic (subject and month), co-scholastic (month and year), monthly (subject).
        s.routes.put("Curriculum_api/childScholasticEvaluation", p -> answer(evaluations(s, "scholastic",
                s.where("scholastic_evaluations", "student_id", p.get("student_id"), "subject_id", p.get("subject_id"),
                        "month", p.get("month")), "subject_id")));
        s.routes.put("Curriculum_api/childCoScholasticEvaluation", p -> answer(evaluations(s, "co_scholastic",
                s.where("co_scholastic_evaluations", "student_id", p.get("student_id"), "month", p.get("month"),
                        "ac_id", p.get("ac_id")))));
        s.routes.put("Curriculum_api/childMonthlyEvaluation", p -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> e : s.where("monthly_evaluations", "student_id", p.get("student_id"),
                    "subject_id", p.get("subject_id"))) {
                Map<String, Object> row = SchoolServer.pick(e, "_id", "month", "evaluation", "comment");
                row.putAll(studentCard(s, SchoolServer.str(e, "student_id")));
                result.add(row);
            }
            return answer(result);
        });
    }

    private static List<Map<String, Object>> withSubject(SchoolServer s, List<Map<String, Object>> rows, String... columns) {
        List<Map<String, Object>> out = pick(rows, columns);
        for (int i = 0; i < rows.size(); i++)
            out.get(i).put("subject_name", subjectName(s, rows.get(i)));
        return out;
    }

    private static String subjectName(SchoolServer s, Map<String, Object> row) {
        return SchoolServer.str(s.first("class_subjects", "subject_id", SchoolServer.str(row, "subject_id")), "name");
    }

    private static Map<String, Object> classAndSection(SchoolServer s, Map<String, Object> student) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("class_name", SchoolServer.str(s.first("classes", "class_id", SchoolServer.str(student, "class_id")), "class_name"));
        out.put("section_name", SchoolServer.str(s.first("sections", "section_id", SchoolServer.str(student, "section_id")), "section_name"));
        return out;
    }

    /** The student's name, class, section and photo, as evaluation cards show them. */
    private static Map<String, Object> studentCard(SchoolServer s, String studentId) {
        Map<String, Object> st = s.first("students", "student_id", studentId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("student_name", SchoolServer.str(st, "name"));
        out.putAll(classAndSection(s, st));
        out.put("photo", SchoolServer.str(st, "photo"));
        return out;
    }

    /** Progress rows of the section's timetable slots in that year (and on that date, when given). */
    private static List<Map<String, Object>> progressOf(SchoolServer s, String classId, String sectionId, String acId, String date) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> slot : s.where("routine_slots", "class_id", classId, "section_id", sectionId, "ac_id", acId))
            out.addAll(s.where("teach_plan_progress", "class_routine_id", SchoolServer.str(slot, "class_routine_id"), "date", date));
        return out;
    }

    /** Evaluation rows with the student's card and their topic ratings. */
    private static List<Map<String, Object>> evaluations(SchoolServer s, String kind, List<Map<String, Object>> rows, String... extra) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> e : rows) {
            Map<String, Object> st = s.first("students", "student_id", SchoolServer.str(e, "student_id"));
            Map<String, Object> row = SchoolServer.pick(e, "_id", "student_id");
            row.putAll(SchoolServer.pick(st, "class_id", "section_id"));
            row.putAll(SchoolServer.pick(e, extra));
            row.putAll(SchoolServer.pick(e, "month", "approve_status", "approved_by", "added_on", "added_by", "updated_on"));
            row.putAll(studentCard(s, SchoolServer.str(e, "student_id")));
            row.put("ratings", pick(s.where("evaluation_ratings", "kind", kind, "evaluation_id", SchoolServer.str(e, "_id")),
                    "topic_id", "topic", "rating"));
            result.add(row);
        }
        return result;
    }
}
