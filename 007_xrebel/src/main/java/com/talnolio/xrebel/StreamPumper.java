/*
 * Runnable that copies bytes from an input stream to an output stream until stop() is called,
 * polling about ten times a second. Another thread ends the loop by setting the volatile flag. The
 * loop checks that flag between bytes and between polls.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps bytes from one stream to another.
 */
public class StreamPumper implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StreamPumper.class);

    private final InputStream input;
    private final OutputStream output;

    /**
     * Volatile so that a stop() call from another thread is seen by the pumping loop without any
     * locking.
     */
    private volatile boolean stopRequested;

    public StreamPumper(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        stopRequested = false;
    }

    @Override
    public void run() {
        try {
            while (!stopRequested) {
                // Reads only while available() reports data, and checks the flag between bytes.
                // write(int) stores the low eight bits of the value returned by read().
                while (input.available() > 0 && !stopRequested) {
                    int i = input.read();
                    output.write(i);
                }
                // Flushes after each burst so copied bytes reach the destination without waiting
                // for more input.
                output.flush();

                // 1000/10 is 100 ms, the pause between polls once no more input is available.
                Thread.sleep(1000/10);
            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException from the sleep, ends the pump after
            // being logged. Neither stream is closed here.
            log.error("Got exception while reading/writing the stream", e);
        }
    }

    public void stop() {
        stopRequested = true;
    }

}
