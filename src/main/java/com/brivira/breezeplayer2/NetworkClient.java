/*
 * Sends one-way TCP commands on a thread pool: request queues a task that connects, writes the
 * command either as raw bytes decoded from hex or as text, and closes the socket without reading
 * any reply. allocateThreads must run before request, and failures are only logged.
 */
package com.brivira.breezeplayer2;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetworkClient {
    private final String TAG;

    private ExecutorService executorService = null;

    /**
     * Turns each pair of hex digits into one byte, high digit first; for example "0A1f" gives 0x0A
     * (0 << 4 + 10) and 0x1F (1 << 4 + 15). It expects an even number of digits, because
     * charAt(i+1) reads past the end otherwise.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public NetworkClient(String tag) {
        TAG = tag;
        executorService = null;
    }

    public void allocateThreads(int threads) {
        executorService = Executors.newFixedThreadPool(threads);
    }

    /**
     * The pool is not cleared, so it stays terminated and rejects later requests until
     * allocateThreads runs again.
     */
    public void shutdownNow() {
        if(executorService != null) {
            executorService.shutdownNow();
            try {
                executorService.awaitTermination(6, TimeUnit.SECONDS);
            } catch (Exception ex) {
                Log.e(TAG, "Unhandled exception waiting on executor service to clean up...: ", ex);
            }
        }
    }

    /**
     * Fire-and-forget: no Future is returned, and the outcome is visible only in the log.
     */
    public void request(String host, int port, String command, String format) {
        executorService.submit(new NetworkClientTask(host, port, command, format));
    }

    private class NetworkClientTask implements Runnable {
        private String host;
        private int port;
        private String command;
        private String format;

        public NetworkClientTask(String host, int port, String command, String format) {
            this.host = host;
            this.port = port;
            this.command = command;
            this.format = format;
        }

        public void run() {
            Log.d(TAG, "Attempting to connect to " + host + ":" + port + "...");
            // The Socket constructor connects and blocks until the connection succeeds or fails,
            // and try-with-resources closes the socket on every path.
            try (Socket s = new Socket(host, port)) {
                Log.d(TAG, "Appears to have connected successfully..");

                // Only the exact, case-sensitive string "hex" selects binary mode; any other
                // format sends the command as text, and a null format throws, which the catch
                // below logs.
                if(format.equals("hex")) {
                    // Strips all whitespace so that spaced input such as "0A 1F" decodes as
                    // "0A1F".
                    command = command.replaceAll("\\s","");
                    byte[] commandBytes = hexStringToByteArray(command);
                    Log.d(TAG, "Sending HEX data: " + command);

                    BufferedOutputStream outStream = new BufferedOutputStream(s.getOutputStream());
                    outStream.write(commandBytes);
                    outStream.flush();
                    // Closing a socket's output stream also closes the socket itself.
                    outStream.close();
                } else {
                    Log.d(TAG, "Sending ASCII data: " + command);

                    // The writer encodes the text with the platform default charset.
                    BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
                    outWriter.write(command);
                    outWriter.flush();
                    outWriter.close();
                }

                Log.d(TAG, "Data appears to have sent successfully..  Attempting to close socket..");
                s.close();

                Log.d(TAG, "Socket appears to have closed successfully..  Finished sending TCP command.");
            }catch (Exception ex){
                Log.e(TAG, "Unhandled exception thrown while opening and writing network command to socket...:", ex);
            }
        }

    }
}
