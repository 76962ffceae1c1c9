package stub;

/** Part of the stand-in for the launcher's game server: seeds each area, one line an area. */
final class StubAreas {
    private StubAreas() {}

    static void seed() throws Exception {
        Accounts.seed();
        Clans.seed();
        StubChat.seed();
        StubPanels.seed();
        StubNews.seed();
        StubAuth.seed();
        StubEvents.seed();
        StubUpdates.seed();
    }
}
