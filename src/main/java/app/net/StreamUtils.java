/*
 * Copies an input stream to an output stream in 1 KB chunks until end of stream and leaves both
 * streams open for the caller to close.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /** A read or write error is passed on to the caller, so no cut-off copy counts as complete. */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        while(true)
        {
            int count=is.read(bytes, 0, buffer_size);
            if(count==-1)
                break;
            os.write(bytes, 0, count);
        }
    }
}
