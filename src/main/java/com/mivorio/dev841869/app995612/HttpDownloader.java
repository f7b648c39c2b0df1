/*
 * Streams an HTTP response body to disk. It resolves redirects by hand up to a fixed count, checks
 * the status and Content-Type, and reports progress through a callback the caller supplies. The
 * single static method first settles the redirect chain. It then validates the final response,
 * copies the body in 8 KiB chunks to a sibling .part file and renames that over the target. Every
 * path that does not reach the end of the rename deletes the .part file and disconnects.
 */
package com.mivorio.dev841869.app995612;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP or HTTPS.
 */
public final class HttpDownloader {

    /**
     * Told the length first, then asked for the step in bytes between progress calls. A progress
     * call that answers true stops the download.
     */
    public interface ProgressCallback {
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);

        int getProgressInterval();
    }

    /**
     * Applied both to connecting and to each read, on every hop of the redirect chain.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Up to five redirects are followed. The loop follows hops while redirects counts 0 to 4, and
     * a redirect answer seen when redirects is 5 throws.
     */
    private static final int MAX_REDIRECTS = 5;

    private HttpDownloader() {
    }

    /**
     * Downloads uri into dest, through dest + ".part", which becomes dest only when complete.
     * Redirects are followed, also between http and https. A response that is not 2xx, or whose
     * Content-Type is one of unacceptableMimeTypes, throws an IOException that says so. A
     * download stopped by the callback leaves no file and returns normally.
     */
    public static void download(String uri, File dest, String accept, Collection<String> unacceptableMimeTypes,
            ProgressCallback cb) throws IOException {
        HttpURLConnection connection = null;
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // This loop follows redirects instead. That lets it cap the chain and resolve each
            // Location against the current URL.
            connection.setInstanceFollowRedirects(false);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Any non-3xx code, or a 3xx without a Location header such as 304, ends the loop with
            // this connection still open. The 2xx check below then rejects a 3xx that ends up
            // here.
            if (code < 300 || code >= 400 || location == null) {
                break;
            }
            // Each hop's connection is closed before the next opens, so only the final connection
            // reaches the outer finally.
            connection.disconnect();
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + uri);
            }
            // Two-argument URL construction accepts both absolute and relative Location values.
            url = new URL(url, location);
        }
        File part = new File(dest.getPath() + ".part");
        boolean complete = false;
        try {
            // This is the connection the loop ended on, so its code is the one already read there.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before comparison: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or larger than an int, and that
            // is reported as 0. cb is used without a null check, so it is required.
            cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // Asked once. With an interval of 65536 and full 8192-byte reads, the first report
            // comes after 8 reads at total 65536, and the next is due at 131072. With an interval
            // of 0 or less, every read reports.
            int interval = cb.getProgressInterval();
            File dir = part.getParentFile();
            if (dir != null) {
                // The mkdirs result is not checked, so a failure surfaces as the FileOutputStream
                // exception.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long total = 0;
            long next = interval;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= next) {
                        if (cb.onProgress(total)) {
                            // Stopping here runs the inner finally to close both streams. The
                            // outer finally then deletes the .part file, because complete is still
                            // false.
                            return;
                        }
                        // The next threshold counts from the actual total, so reads of uneven size
                        // still space the reports by at least one interval.
                        next = total + interval;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A final report with the full total is made even when it reached no threshold.
            // Answering true here still discards the finished download before the rename.
            if (cb.onProgress(total)) {
                return;
            }
            // If the rename fails, the .part file is deleted below and dest is not written.
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
            complete = true;
        } finally {
            // Reached by both early returns and by every exception above, all of which delete the
            // .part file.
            if (!complete) {
                part.delete();
            }
            connection.disconnect();
        }
    }
}
