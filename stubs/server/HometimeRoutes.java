package stubs.server;

/** The school server stand-in's endpoints for home time: child status, school QR, pickup, family users and account. */
final class HometimeRoutes {
    private HometimeRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
