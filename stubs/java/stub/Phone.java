package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays Android's part of an install for the launcher in Robolectric: an arm64 phone, the system's
 * reading of the APKs the stand-in serves (package, versionCode, no signer: they are unsigned), and the
 * installer finishing a committed session. Not part of the launcher.
 */
public final class Phone {
    /** The paths Android has read an APK at, with what it read. */
    private static final Map<String, PackageInfo> READ = new ConcurrentHashMap<>();

    private Phone() {}

    /** One of the APKs the stand-in serves. */
    public static File served(String name) {
        return new File(System.getProperty("stub.files", "target/stub"), name);
    }

    /**
     * An arm64 phone whose user has not yet allowed the launcher to install apps, that reads each served
     * APK where the launcher saves it, and installs committed sessions.
     */
    public static void boot(Context c) throws Exception {
        ShadowBuild.setSupported64BitAbis(new String[] { "arm64-v8a" });
        ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a", "armeabi-v7a", "armeabi" });
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(false);
        READ.clear();
        for (File apk : served("").listFiles((d, n) -> n.endsWith(".apk"))) reads(c, apk.getName(), null);
        c.getPackageManager().getPackageInstaller()
                .registerSessionCallback(new Installs(c), new Handler(Looper.getMainLooper()));
    }

    /**
     * What Android reads (getPackageArchiveInfo) from the served APK of that name once the launcher has
     * saved it in its updates folder, under the name of the variant it was served as (the root build is
     * the standard variant, game-101-standard.apk): its manifest, and the given signer (null: none).
     */
    public static void reads(Context c, String name, Signature signer) {
        PackageInfo info = c.getPackageManager().getPackageArchiveInfo(served(name).getPath(), 0);
        info.signatures = signer == null ? null : new Signature[] { signer };
        String saved = name.matches("game-\\d+\\.apk") ? name.replace(".apk", "-standard.apk") : name;
        String path = new File(c.getExternalFilesDir("updates"), saved).getPath();
        READ.put(path, info);
        shadowOf(c.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    /** Installs an APK as Android does: a copy becomes the app's base.apk (its sourceDir), read for its manifest. */
    public static void install(Context c, File apk) throws Exception {
        File base = new File(Files.createTempDirectory("app").toFile(), "base.apk");
        Files.copy(apk.toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageManager pm = c.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(base.getPath(), 0);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = base.getPath();
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        shadowOf(pm).installPackage(info);
    }

    /**
     * The installer: Robolectric's commit() sends the session's PendingIntent bare, at once; this installs
     * the APK the launcher saved for that package (the one Android read) and sends the session's real
     * result on the same PendingIntent. Robolectric's session keeps no bytes, so of the saved APKs the
     * highest versionCode wins, and of builds with the same one (a variant switch) the one saved last.
     */
    private static final class Installs extends PackageInstaller.SessionCallback {
        private final Context c;

        Installs(Context c) { this.c = c; }

        @Override public void onFinished(int id, boolean success) {
            try {
                PackageInstaller installer = c.getPackageManager().getPackageInstaller();
                String pkg = installer.getSessionInfo(id).getAppPackageName();
                IntentSender result = ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver");
                String apk = null;
                long code = -1;
                for (Map.Entry<String, PackageInfo> e : READ.entrySet()) {
                    PackageInfo read = e.getValue();
                    File saved = new File(e.getKey());
                    long v = read.getLongVersionCode();
                    if (pkg.equals(read.packageName) && saved.exists() && (v > code
                            || v == code && saved.lastModified() > new File(apk).lastModified())) {
                        apk = e.getKey();
                        code = v;
                    }
                }
                if (apk != null) install(c, new File(apk));
                int status = apk != null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID;
                Intent outcome = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg).putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
                result.sendIntent(c, 0, outcome, null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public void onCreated(int id) {}
        @Override public void onBadgingChanged(int id) {}
        @Override public void onActiveChanged(int id, boolean active) {}
        @Override public void onProgressChanged(int id, float progress) {}
    }
}
