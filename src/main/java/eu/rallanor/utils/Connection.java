/*
 * Talks to one TCP host and port over short-lived sockets. sendData, sendBytes and getMessage each
 * open a new socket in the shared field, write a request, read a reply and close the socket.
 * sendData expects an answer of up to 11 chars, and sendBytes expects a one-byte reply within a 5
 * s timeout. getMessage polls for about 5 s and acknowledges a reply. getInt and getShort decode
 * big-endian reply bytes, and isConnected and closeConnection act on the last socket opened.
 */
package eu.rallanor.utils;

import android.util.Log;

import com.google.common.io.Closer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class Connection {
    private static final String TAG = "Connection";

    /**
     * Replaced by every send call, so calls on one Connection must not overlap.
     */
    private Socket socket = null;
    private int dstPort;
    private String dstIP;

    public Connection(String ip, int port) {
        dstIP = ip;
        dstPort = port;
    }

    public String sendData(String str) throws IOException {
        String answer;
        try {
            // Opens a fresh connection, as every call closes the socket when it ends.
            socket = new Socket(dstIP, dstPort);
            if (socket.isConnected()) {
                OutputStream os = socket.getOutputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()), 128);

                PrintWriter pw = new PrintWriter(os);
                pw.println(str);
                pw.flush();
                os.flush();

                char[] buf = new char[11];
                br.read(buf, 0, 11);
                answer = new String(buf);
                br.close();
                pw.close();
                os.close();
            } else
                answer = "noAnswer";

        } catch (UnknownHostException e) {
            Log.e(TAG, "Error", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            throw e;
        } finally {
            // A close failure here is thrown and replaces any exception already leaving the try
            // block.
            if (socket != null && !socket.isClosed()) {
                try {
                    if (socket.getOutputStream() != null)
                        socket.getOutputStream().close();
                    if (socket.getInputStream() != null)
                        socket.getInputStream().close();
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                    throw e;
                }
            }
        }
        return answer.trim();
    }

    public byte[] sendBytes(byte[] by) throws IOException {
        // If the peer closes without sending, read returns -1 and the single byte stays 0.
        byte[] ret = new byte[1];

        // Closer closes registered streams in reverse order; after rethrow, exceptions from
        // closing are suppressed in favour of the original one.
        Closer closer = Closer.create();
        try {
            socket = new Socket(dstIP, dstPort);
            socket.setSoTimeout(5000);
            if (socket.isConnected()) {
                OutputStream os = closer.register(new BufferedOutputStream(socket.getOutputStream()));
                InputStream is = closer.register(socket.getInputStream());
                os.write(by);
                os.flush();
                is.read(ret);
            }
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();

            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
        return ret;
    }

    public byte[] getMessage(byte[] message) throws IOException {
        byte[] data;

        try {
            socket = new Socket(dstIP, dstPort);
            socket.setKeepAlive(true);

            final OutputStream outputStream = socket.getOutputStream();
            final InputStream inputStream = socket.getInputStream();

            outputStream.write(message, 0, message.length);

            final long now = System.currentTimeMillis();

            // Busy-polls: with nothing available, data is an empty array and read returns at once.
            // Each pass replaces data, so a single byte survives only if it arrives in the final
            // pass. After 5000 ms the last chunk, possibly empty, is returned.
            do {
                int available = inputStream.available();
                data = new byte[available];
                inputStream.read(data);

                if (available > 1) {
                    // More than one byte counts as a reply and is acknowledged with the byte 1
                    // before leaving the loop.
                    outputStream.write(1);
                    break;
                }
            }
            while ((System.currentTimeMillis() - now) <= 5000L);

            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (UnknownHostException e) {
            Log.e(TAG, "Error", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            throw e;
        } finally {
            if (socket != null && !socket.isClosed()) {
                try {
                    if (socket.getInputStream() != null)
                        socket.getInputStream().close();
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                    throw e;
                }
            }
        }
        return data;
    }

    /**
     * Masking stops negative bytes from sign-extending: {0x00, 0x00, 0x01, 0x02} gives 258; the
     * array needs four bytes from off.
     */
    public static int getInt(byte[] arr, int off) {
        return (arr[off] & 0xFF) << 24 | (arr[off + 1] & 0xFF) << 16 | (arr[off + 2] & 0xFF) << 8
                | (arr[off + 3] & 0xFF);
    }

    /**
     * Two bytes big-endian, then narrowed: {0x01, 0xFF} gives 511 and {0xFF, 0xFF} gives -1.
     */
    public static short getShort(byte[] arr, int off) {
        return (short) ((arr[off] & 0xFF) << 8 | (arr[off + 1] & 0xFF));
    }

    public void closeConnection() throws IOException {
        if (isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
                throw e;
            }
        }
    }

    /**
     * Socket.isConnected stays true after close, so this tells whether the last socket ever
     * connected, not whether it is still open.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

}
