/*
 * Streams an HTTP response body into a file in 8 KB chunks, reporting progress to the caller's
 * callback and letting it abort. The checks run in order: the Accept header is set, the status is
 * read, the media type is matched against the rejected set, and the total length is handed on, all
 * before any byte is written. The file is kept only when every byte was read and the last report
 * did not ask to abort.
 */
package com.lorvovo.ayo.nanonano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection. An HTTP error or an unacceptable content type
 * throws an IOException before the file is created; an aborted or failed transfer deletes it.
 */
public class HttpDownloader {
    public interface ProgressCallback {
        /** The least number of bytes between two progress reports. */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** Returns true to abort the download. */
        boolean reportProgress(long progressBytes);
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status fails before the output stream is opened, so an existing file
            // at toFile is not truncated.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the media type is compared, lower-cased and without parameters: "Text/HTML;
            // charset=utf-8" becomes "text/html". A missing header is compared as an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // is.
            callback.setTotalBytes(connection.getContentLength());

            boolean finished = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // Reports come at most once per threshold, and the threshold is asked for
                    // again on each read. With a threshold of 65536 and full 8192-byte reads,
                    // every eighth read triggers a report.
                    if (progressBytes - reportedBytes >= callback.getUpdateThreshold()) {
                        reportedBytes = progressBytes;
                        if (callback.reportProgress(progressBytes)) {
                            // Returning here leaves finished false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                // The tail since the last report gets one final report unless it is empty. For
                // example, 100000 bytes with a threshold of 65536 report 65536 in the loop and
                // 100000 here. If this report asks to abort, even the complete file is deleted.
                finished = progressBytes == reportedBytes || !callback.reportProgress(progressBytes);
            } finally {
                out.close();
                in.close();
                // The streams are closed before the delete. A read or write exception also reaches
                // this point with finished false.
                if (!finished) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
