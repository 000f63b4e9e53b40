package stubs.server;

/** The school server stand-in's endpoints for account screens, the other ways to log in and the request corner. */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
