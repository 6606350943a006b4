/*
 * OkHttp request body that streams a file in reads of at most 2048 bytes. After each read it
 * flushes the sink and reports the running byte count to an optional listener.
 */
package eu.rallanor.utils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class CountingFileRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2048;

    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // read returns -1 at end of file; otherwise it moves up to SEGMENT_SIZE bytes into the
            // sink's buffer.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                // Flushing per chunk keeps the total in step with bytes sent on: a 5000-byte file
                // read in full chunks reports 2048, 4096, then 5000.
                sink.flush();
                if (listener != null) {
                    listener.transferred(total);
                }
            }
        } finally {
            // closeQuietly skips a null source and ignores errors from closing.
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {

        void transferred(long num);
    }
}
