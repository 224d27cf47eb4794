/*
 * STAND-IN for making a video smaller, which needs the phone's video codecs: no served package
 * offers them here. It writes the output from the input a piece at a time, unchanged, and reports
 * how far it is through ShrinkService.progress, as the real step would.
 */
package app.fentatix.routines;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Shrinker {

    static void shrink(Context context, File in, File out) throws IOException {
        double total = in.length(), done = 0;
        try (InputStream from = new FileInputStream(in); OutputStream to = new FileOutputStream(out)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = from.read(buf)) > 0; ) {
                to.write(buf, 0, n);
                done += n;
                ShrinkService.progress(context, done, total);
            }
        }
    }
}
