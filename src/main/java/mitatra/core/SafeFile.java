/*
 * Saves files through a temporary copy, keeping the previous version as .bak, and reads files back
 * whole; candidates gives the file and then its backup, the two places write leaves data.
 */
package mitatra.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SafeFile {
    private SafeFile() {}

    public static void write(File f, byte[] data) throws IOException {
        long T = Trace.in(218);
        try {
        File tmp = new File(f.getPath() + ".tmp");
        File bak = new File(f.getPath() + ".bak");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
            out.flush();
            // A failed fsync is only logged, so the write goes on without knowing the bytes
            // reached disk.
            try { out.getFD().sync(); } catch (IOException sync) {
                RLog.caught("SafeFile.write", sync);
                RLog.w("save", "fsync failed for " + tmp + ": " + sync);
            }
        } finally { out.close(); }
        // The old file becomes .bak before the new one is moved in, so an interruption between the
        // two renames still leaves the old data in .bak.
        if (f.exists()) {
            bak.delete();
            if (!f.renameTo(bak)) RLog.w("save", "cannot keep backup " + bak);
        }
        // If the rename fails, the target is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) throw new IOException("cannot move " + tmp + " to " + f);
        }
        } finally { Trace.out(218, T); }
    }

    public static byte[] read(File f) throws IOException {
        long T = Trace.in(219);
        try {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[(int) f.length()];
            int got = 0;
            while (got < buf.length) {
                int n = in.read(buf, got, buf.length - got);
                if (n <= 0) break;
                got += n;
            }
            if (got != buf.length) throw new IOException("short read " + got + "/" + buf.length + " of " + f);
            return buf;
        } finally { in.close(); }
        } finally { Trace.out(219, T); }
    }

    public static File[] candidates(File f) {
        return new File[] { f, new File(f.getPath() + ".bak") };
    }
}
