package com.zenmetix.durango.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Art untuk kartu: gambar bawaan per kategori, atau gambar remote yang
 * diunduh sekali lalu di-cache di disk dan memori.
 */
final class Art {

    // Varian per kategori (info_1..info_3, event_1.., dst).
    private static final String[] CATEGORIES = { "info", "event", "patch", "update", "raid", "maintenance" };
    private static final Map<String, Integer> BUNDLED = new HashMap<String, Integer>();

    private static void put(String name, int... ids) {
        // Suffixes start at 1, so the first id becomes name_1.
        for (int i = 0; i < ids.length; i++) BUNDLED.put(name + "_" + (i + 1), ids[i]);
    }

    static {
        put("info",        R.drawable.art_info_1,        R.drawable.art_info_2,        R.drawable.art_info_3);
        put("event",       R.drawable.art_event_1,       R.drawable.art_event_2,       R.drawable.art_event_3);
        put("patch",       R.drawable.art_patch_1,       R.drawable.art_patch_2,       R.drawable.art_patch_3);
        put("update",      R.drawable.art_update_1,      R.drawable.art_update_2,      R.drawable.art_update_3);
        put("raid",        R.drawable.art_raid_1,        R.drawable.art_raid_2,        R.drawable.art_raid_3);
        put("maintenance", R.drawable.art_maintenance_1, R.drawable.art_maintenance_2, R.drawable.art_maintenance_3);
    }

    /**
     * This must equal the number of ids passed to put() per category. A slot with no entry makes
     * bundled() return 0, and forCategory then falls back to bg_launcher.
     */
    private static final int VARIANTS = 3;

    private Art() {}

    /** id res art bawaan, 0 kalau bukan. info_2 → drawableId. */
    static int bundled(Context ctx, String image) {
        if (image == null) return 0;
        // The key is trimmed and lowercased with Locale.ROOT, so " Info_2 " still matches. Any
        // name outside the six categories and suffixes 1..3 gives 0.
        Integer id = BUNDLED.get(image.trim().toLowerCase(Locale.ROOT));
        return id == null ? 0 : id;
    }

    /**
     * Art default untuk kategori. Varian dipilih dari hash {@code id} supaya
     * id yang sama selalu dapat gambar yang sama.
     *
     * @param id null → varian 1.
     */
    static int forCategory(Context ctx, String category, String id) {
        String cat = "info";
        // Matching is exact and case-sensitive. A null or unknown category stays "info".
        for (String c : CATEGORIES) if (c.equals(category)) cat = c;
        // Keeps the slot in 0..2 even when hashCode() is negative. For example, a hash of -7 gives
        // -7 % 3 = -1, then +3 = 2, then % 3 = 2, which is variant 3. A null id always gets slot
        // 0, which is variant 1.
        int slot = (id == null ? 0 : id.hashCode() % VARIANTS + VARIANTS) % VARIANTS;
        int res = bundled(ctx, cat + "_" + (slot + 1));
        return res != 0 ? res : R.drawable.bg_launcher; // tak pernah polos
    }

    private static final long MAX_BYTES = 2 * 1024 * 1024;
    /**
     * A single thread means downloads run one at a time, so two loads of the same URL never write
     * the same .part file together.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Cache memori, dihitung dari ukuran byte bitmap.
    private static final LruCache<String, Bitmap> MEMORY =
        new LruCache<String, Bitmap>(6 * 1024 * 1024) {
            // The size is counted in bytes, so the 6 MiB limit above is a byte budget.
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
        };

    static boolean isRemote(String image) {
        // Only URLs on Config.SERVER_URL and shorter than 512 characters are fetched. Anything else
        // keeps the bundled art.
        return image != null && image.startsWith(Config.SERVER_URL + "/") && image.length() < 512;
    }

    /**
     * Pasang art ke {@code view}: bawaan dulu, lalu — kalau ada URL remote —
     * ganti begitu siap. Aman dipanggil saat adapter recycle: view membawa tag
     * URL yang terakhir diminta, yang basi dibuang sebelum sempat dilukis.
     */
    static void show(FocalImageView view, String image, String category, String id) {
        Context ctx = view.getContext();
        int local = bundled(ctx, image);
        // Tag dikosongkan dulu supaya hasil unduhan lama tidak menimpa view ini.
        view.setTag(R.id.art_url, null);
        view.setImageResource(local != 0 ? local : forCategory(ctx, category, id));
        if (local != 0 || !isRemote(image)) return;

        // The tag is set before the cache check and the download, because the main-thread callback
        // compares against it.
        view.setTag(R.id.art_url, image);
        Bitmap cached = MEMORY.get(image);
        if (cached != null) { view.setImageBitmap(cached); return; }

        final File dir = new File(ctx.getCacheDir(), "art");
        IO.execute(() -> {
            final Bitmap bmp = load(dir, image);
            if (bmp == null) return;
            // The bitmap is cached even when the view has since moved to another URL.
            MEMORY.put(image, bmp);
            // This runs on the main thread and draws only if the view still asks for this URL.
            MAIN.post(() -> { if (image.equals(view.getTag(R.id.art_url))) view.setImageBitmap(bmp); });
        });
    }

    /** Unduh (sekali) → dekode hemat memori → kembalikan, atau null kalau rusak. */
    private static Bitmap load(File dir, String url) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // Hashing the URL gives a fixed 40-character file name for any URL.
            File file = new File(dir, sha1(url) + ".img");
            // A zero-length cached file is treated as missing and downloaded again.
            if (!file.isFile() || file.length() == 0) {
                // The download goes to a .part file and is renamed only when complete, so a
                // partial download never looks like a cached image. Any leftover .part is removed
                // first.
                File tmp = new File(dir, file.getName() + ".part");
                tmp.delete();
                // The progress callback returns false once more than MAX_BYTES have arrived. The
                // size is checked again below in any case.
                Http.download(url, tmp, -1, (have, total) -> have <= MAX_BYTES);
                if (tmp.length() == 0 || tmp.length() > MAX_BYTES || !tmp.renameTo(file)) {
                    tmp.delete();
                    return null;
                }
            }
            // Ukur dulu tanpa dekode penuh; file yang tak terbaca dihapus.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), probe);
            // A width of zero or less means the file can't be decoded. Deleting it makes the next
            // call download it again.
            if (probe.outWidth <= 0) { file.delete(); return null; }
            // Perkecil per kelipatan dua selama lebar hasilnya tetap ≥ 720px.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (probe.outWidth / (opts.inSampleSize * 2) >= 720) opts.inSampleSize *= 2;
            return BitmapFactory.decodeFile(file.getPath(), opts);
        } catch (Exception | OutOfMemoryError e) {
            return null; // art gagal → tetap pakai gambar bawaan
        }
    }

    private static String sha1(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints its unsigned value, for example -1 becomes "ff", so each byte is
        // always two characters.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
