/*
 * Writes items as text lines in the same timestamp, space and URL form that TextItemsInput parses.
 */
package egor.robot;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextItemsOutput implements ItemsOutputStream {

    private final DataOutputStream dos;

    public TextItemsOutput(String filename) throws FileNotFoundException {
        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
    }

    @Override
    public void write(long timestamp, String url) throws IOException {
        // getBytes uses the platform default charset, and the buffered stream holds the data until
        // close.
        String line = timestamp + " " + url + "\n";
        dos.write(line.getBytes());
    }

    @Override
    public void close() throws IOException {
        dos.close();
    }

}
