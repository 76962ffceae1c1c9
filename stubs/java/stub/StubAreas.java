package stub;

/** Seeds each area of the stand-in server; one line an area. */
final class StubAreas {
    private StubAreas() {}

    static void seed() throws Exception {
        Accounts.seed();
        StubChat.seed();
        StubPanels.seed();
        StubNews.seed();
        StubAuth.seed();
        StubEvents.seed();
        StubUpdates.seed();
    }
}
