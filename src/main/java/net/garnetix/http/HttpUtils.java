/*
 * Reads a whole text stream into one String using the platform default charset.
 */
package net.garnetix.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class HttpUtils {

    private HttpUtils(){
    }

    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            String line;
            try {
                // readLine strips line terminators and they are not re-added, so "a\nb" comes back
                // as "ab".
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                // A read error is printed, and whatever was read so far is returned.
                e.printStackTrace();
            }
        } finally {
            // The reader, and through it the given stream, is closed on every path.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
