package stub;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the launcher's game server: the news feed, its English copy, the
 * English patch-note sidecar and a news card's image, served from stubs/data.
 */
public final class StubNews {
    /** Paths that answer 404 as if the file were not published; a test adds to it. */
    public static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    private StubNews() {}

    static void seed() throws Exception {
        MISSING.clear();
        for (String f : new String[] { "news.json", "news.en.json", "changelog.en.json", "news-art.png" }) {
            String type = f.endsWith(".png") ? "image/png" : "application/json";
            StubServer.route("/download/android/" + f, c -> MISSING.contains(c.path) ? null
                    : new StubServer.Reply(200, Files.readAllBytes(StubServer.data(f)), type));
        }
    }
}
