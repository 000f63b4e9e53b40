package stubs.server;

/** The school server stand-in's endpoints for attendance, leave, absence and bus attendance. */
final class AttendanceRoutes {
    private AttendanceRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
