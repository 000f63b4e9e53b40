package stubs.server;

/** The school server stand-in's endpoints for timetable, syllabus, teach plan, study material, assignments, marks and evaluation. */
final class CurriculumRoutes {
    private CurriculumRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
