/*
 * Rebuilds the new game file from the installed one and a patch stream. The patch holds magic
 * bytes, a length-prefixed JSON header with sizes and the target hash, then ops: 0 ends the patch,
 * 1 copies a range of the old file, and 2 inflates a zlib literal block. Every output byte is
 * written and fed to SHA-256 as it is produced. At the end the byte count and the hash are checked
 * against the header. All streams are closed in finally, and on any failure the output file is
 * deleted.
 */
package com.zenmetix.durango.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

/** Penerap patch NFDP1 di perangkat. */
final class DeltaPatcher {
    /**
     * These six bytes are compared one by one at the start of the patch.
     */
    private static final byte[] MAGIC = {'N', 'F', 'D', 'P', '1', '\n'};

    private DeltaPatcher() {}

    /**
     * Terapkan patch ke game lama; hasilnya dicek terhadap to_size dan
     * to_sha256 di header. Apa pun yang meleset (magic, ukuran game lama,
     * ukuran, hash hasil) gagal keras, dan berkas keluaran dihapus.
     */
    static void apply(File old, File patch, File out, String expectedToSha,
                      Integrity.Progress prog) throws IOException {
        DataInputStream in = new DataInputStream(
            new BufferedInputStream(new FileInputStream(patch), 262144));
        RandomAccessFile oldRaf;
        try {
            oldRaf = new RandomAccessFile(old, "r");
        } catch (IOException e) {
            in.close();
            throw e;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            // SHA-256 selalu ada di JCA
            throw new IOException(e);
        }
        OutputStream os;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out), 262144);
        } catch (IOException e) {
            oldRaf.close();
            in.close();
            throw e;
        }
        // Becomes true only after every check passes. The finally block relies on it to decide
        // whether to delete the partial output.
        boolean ok = false;
        // A single Inflater is reused across literal blocks through reset and is freed in finally.
        Inflater inf = new Inflater();
        try {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            for (int i = 0; i < MAGIC.length; i++) {
                if (magic[i] != MAGIC[i]) throw new IOException("Format patch tidak dikenal.");
            }
            // A 4-byte big-endian length comes first, then that many bytes of UTF-8 JSON. A
            // negative length, or one over 1 MiB, is a broken header.
            int hlen = in.readInt();
            if (hlen < 0 || hlen > 1048576) throw new IOException("Header patch rusak.");
            byte[] hbuf = new byte[hlen];
            in.readFully(hbuf);
            JSONObject h = new JSONObject(new String(hbuf, "UTF-8"));
            long toSize = h.getLong("to_size");
            String toSha = h.getString("to_sha256");
            // A null expectedToSha skips the release match, but the header hash is still checked
            // against the result at the end.
            if (expectedToSha != null && !expectedToSha.equals(toSha)) {
                throw new IOException("Patch tidak cocok dengan rilis terbaru.");
            }
            // Only the size of the installed file is compared. Its content is checked indirectly
            // through the final hash of the output.
            if (h.getLong("from_size") != old.length()) {
                throw new IOException("Game terpasang tidak cocok dengan patch.");
            }

            // A 256 KiB buffer reused for every copy chunk.
            byte[] scratch = new byte[262144];
            long written = 0;
            // The written count at the last progress callback.
            long shown = 0;
            while (true) {
                int op = in.readUnsignedByte();
                if (op == 0) break;
                if (op == 1) { // COPY dari game lama
                    long off = in.readLong();
                    // Read as an unsigned 32-bit value, so bytes FF FF FF FF mean 4294967295, not
                    // -1.
                    long len = in.readInt() & 0xFFFFFFFFL;
                    // For example, with an old file of 1000 bytes, offset 900 and length 200 is
                    // rejected.
                    if (off < 0 || off + len > old.length()) throw new IOException("Patch rusak (copy).");
                    oldRaf.seek(off);
                    while (len > 0) {
                        // Copies at most 262144 bytes per pass, so a large range never needs a
                        // large buffer.
                        int n = (int) Math.min(262144, len);
                        oldRaf.readFully(scratch, 0, n);
                        os.write(scratch, 0, n);
                        md.update(scratch, 0, n);
                        len -= n;
                        written += n;
                    }
                } else if (op == 2) { // LIT zlib
                    int outLen = in.readInt();
                    int inLen = in.readInt();
                    // Caps each block at 8 MiB of output and 16 MiB of compressed input before any
                    // array is allocated.
                    if (outLen < 0 || inLen < 0 || outLen > 8388608
                            || inLen > 16777216) {
                        throw new IOException("Patch rusak (data).");
                    }
                    byte[] comp = new byte[inLen];
                    in.readFully(comp);
                    byte[] raw = new byte[outLen];
                    inf.reset();
                    inf.setInput(comp);
                    int produced = 0;
                    while (produced < outLen) {
                        int k;
                        try {
                            k = inf.inflate(raw, produced, outLen - produced);
                        } catch (DataFormatException e) {
                            throw new IOException("Patch rusak (zlib).");
                        }
                        // A zero return while the stream is finished or needs input ends the loop.
                        // A short result is then caught by the length check below.
                        if (k == 0) {
                            if (inf.finished() || inf.needsInput()) break;
                        }
                        produced += k;
                    }
                    if (produced != outLen) throw new IOException("Patch rusak (panjang data).");
                    os.write(raw);
                    md.update(raw);
                    written += outLen;
                } else {
                    throw new IOException("Patch rusak (op " + op + ").");
                }
                // Checked after each op, so output past to_size stops the patch early instead of
                // at the end.
                if (written > toSize) throw new IOException("Patch rusak (ukuran).");
                // Reports progress only after more than 2 MiB since the last report. For example,
                // reports come at roughly 2.1 MB, 4.2 MB and so on.
                if (prog != null && written - shown > 2097152L) {
                    prog.onProgress(written, toSize);
                    shown = written;
                }
            }
            // Flushed before the final checks. The stream is closed in finally.
            os.flush();
            if (written != toSize) throw new IOException("Hasil patch tidak lengkap.");
            // The hex digest of everything written must equal the header's to_sha256 string.
            if (!toSha.equals(Integrity.hex(md.digest()))) {
                throw new IOException("Verifikasi hasil patch gagal.");
            }
            ok = true;
        } catch (JSONException e) {
            // Malformed JSON or a missing key becomes the same broken-header error.
            throw new IOException("Header patch rusak.");
        } finally {
            inf.end();
            os.close();
            oldRaf.close();
            in.close();
            // Runs for every failure, including a failed final check, so a partial or wrong file
            // never stays at out.
            if (!ok) out.delete();
        }
    }
}
