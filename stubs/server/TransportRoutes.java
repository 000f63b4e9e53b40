package stubs.server;

/** The school server stand-in's endpoints for transport and fees. */
final class TransportRoutes {
    private TransportRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
