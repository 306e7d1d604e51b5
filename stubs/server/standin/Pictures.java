// Stand-in server: the pictures of the service's content (company logos, worker photos, galleries,
// work examples). Each image name of the data file gets a plain PNG of its own colour, encoded here
// without AWT.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Pictures {

    private static final Map<String, byte[]> CACHE = new HashMap<>();

    private Pictures() {
    }

    /** A PNG for name: size "s" 64 px, "b" 480 px, otherwise 160 px; a colour band over a lighter field. */
    static synchronized byte[] png(String name, String size) {
        String n = name == null ? "" : name.replaceAll("\\.png$", "");
        int side = "s".equals(size) ? 64 : "b".equals(size) ? 480 : 160;
        return CACHE.computeIfAbsent(n + "@" + side, k -> encode(n, side));
    }

    private static byte[] encode(String name, int side) {
        int h = name.hashCode();
        int r = 80 + (h & 0x7f), g = 80 + ((h >> 7) & 0x7f), b = 80 + ((h >> 14) & 0x7f);
        byte[] raw = new byte[side * (side * 3 + 1)];
        int i = 0;
        for (int y = 0; y < side; y++) {
            raw[i++] = 0; // filter: none
            boolean band = y > side / 3 && y < side * 2 / 3;
            for (int x = 0; x < side; x++) {
                raw[i++] = (byte) (band ? r : (r + 255) / 2);
                raw[i++] = (byte) (band ? g : (g + 255) / 2);
                raw[i++] = (byte) (band ? b : (b + 255) / 2);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, side);
        putInt(ihdr, 4, side);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // colour type: RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
