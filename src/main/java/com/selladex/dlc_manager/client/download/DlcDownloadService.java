package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP downloads into a folder, following redirects, with the connect timeout, task timeout and
 * retry count of the "downloads" settings.
 */
public final class DlcDownloadService {
    private static final int MAX_REDIRECTS = 5;
    /**
     * Takes the name from filename= or filename*=, with an optional UTF-8'' prefix and quotes. The
     * name is not percent-decoded, so attachment; filename="pack.zip" gives pack.zip.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private DlcDownloadService() {
    }

    /** Bytes done so far and the total; a total of 0 or less is unknown. */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(long downloaded, long total);
    }

    @FunctionalInterface
    public interface CancelChecker {
        boolean isCanceled();
    }

    /** A download stopped because its cancel checker said so. */
    public static class DownloadCanceledException extends IOException {
        public DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Saves the URL's body as dir/fileName, creating dir, and returns that path. Failed tries are
     * retried; a 4xx answer or a cancel is not. Nothing is left behind on failure.
     */
    public static Path download(String url, Path dir, String fileName, ProgressListener progress, CancelChecker cancel)
            throws IOException {
        Files.createDirectories(dir);
        Path target = dir.resolve(fileName);
        // The body goes to a .part file and is moved over the target only when complete, so a
        // failed try never replaces an existing file.
        Path part = dir.resolve(fileName + ".part");
        // A negative retry count counts as 0, and 2 retries give 3 tries.
        int attempts = Math.max(0, DlcPathConfig.getMaxRetryCount()) + 1;
        IOException last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                fetch(url, part, progress, cancel);
                return Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (DownloadCanceledException | HttpStatusException ex) {
                Files.deleteIfExists(part);
                throw ex;
            } catch (IOException ex) {
                Files.deleteIfExists(part);
                last = ex;
            }
        }
        // last is set here, because the loop runs at least once and every try that neither returns
        // nor throws sets it.
        throw last;
    }

    private static void fetch(String url, Path part, ProgressListener progress, CancelChecker cancel) throws IOException {
        // The deadline covers the whole body and is checked only between reads; a stalled read is
        // cut by the read timeout instead. A setting of 0 or less counts as 1 ms.
        long deadline = System.currentTimeMillis() + Math.max(1, DlcPathConfig.getTaskTimeoutMs());
        HttpURLConnection connection = open(url, "GET");
        // -1 when the server gives no length, which the listener takes as unknown.
        long total = connection.getContentLengthLong();
        long done = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(part)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                if (cancel != null && cancel.isCanceled()) {
                    throw new DownloadCanceledException("canceled");
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("Download timed out: " + url);
                }
                out.write(buffer, 0, read);
                done += read;
                if (progress != null) {
                    progress.onProgress(done, total);
                }
            }
        } finally {
            connection.disconnect();
        }
        // A cancel that comes after the last read still counts, so a finished body is not moved
        // into place.
        if (cancel != null && cancel.isCanceled()) {
            throw new DownloadCanceledException("canceled");
        }
    }

    /** Opens the URL, following up to five redirects, also between http and https; an error status throws. */
    private static HttpURLConnection open(String url, String method) throws IOException {
        String current = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) URI.create(current.trim()).toURL().openConnection();
            } catch (IllegalArgumentException | ClassCastException ex) {
                throw new IOException("Not an HTTP URL: " + url, ex);
            }
            // Redirects are followed by hand, because HttpURLConnection does not follow one
            // between http and https on its own.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Math.max(1, DlcPathConfig.getConnectTimeoutMs()));
            // The read timeout also uses the connect timeout setting.
            connection.setReadTimeout(Math.max(1, DlcPathConfig.getConnectTimeoutMs()));
            int status = connection.getResponseCode();
            // A 3xx answer without Location is returned as it is.
            if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                // Location is resolved against the current URL, so relative redirects work.
                current = URI.create(current).resolve(connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (status >= 400) {
                connection.disconnect();
                String message = "HTTP " + status + " for " + current;
                // A 4xx answer throws HttpStatusException, which download does not retry. A 5xx
                // answer gives a plain IOException, which it does retry.
                throw status < 500 ? new HttpStatusException(message) : new IOException(message);
            }
            return connection;
        }
        // Reached after the first request plus five redirects.
        throw new IOException("Too many redirects: " + url);
    }

    /** The file name the server gives (Content-Disposition), else the last segment of the final URL; null when none. */
    public static String suggestFileName(String url) {
        try {
            HttpURLConnection connection = open(url, "HEAD");
            try {
                String disposition = connection.getHeaderField("Content-Disposition");
                Matcher matcher = disposition == null ? null : DISPOSITION_NAME.matcher(disposition);
                String name = matcher != null && matcher.find() ? matcher.group(1)
                        : DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
                return DlcDownloadUtil.sanitizeFileName(name);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            // Any failure, including a malformed URL, gives null.
            return null;
        }
    }

    /** An answer with an error status, which a retry would not change. */
    private static class HttpStatusException extends IOException {
        HttpStatusException(String message) {
            super(message);
        }
    }
}
