package stubs.server;

/** The school server stand-in's endpoints for gallery, live feed and feedback. */
final class GalleryRoutes {
    private GalleryRoutes() {
    }

    static void register(SchoolServer s) {
    }
}
