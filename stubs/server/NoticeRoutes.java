package stubs.server;

/** The school server stand-in's endpoints for noticeboard, notices to parents, daily updates, alerts and events. */
final class NoticeRoutes {
    private NoticeRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
