// Stand-in server: the default file server f1.garnetix.net of the app's users (chat attachments,
// profile pictures). "upload" keeps the posted file part "file" in the state (table files) and
// answers data = [type, "[serverId,id,path]"] as http/FileLoader and model/ServerImage read it;
// the files are served back under their path (ServerImage adds ".jpg" to images and "?size=m").
package standin;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

final class FileHost {

    static final String HOST = "f1.garnetix.net";
    /** The number of this file server in the file references. */
    static final int SERVER_ID = 1;

    private FileHost() {
    }

    static void register(Routes r) {
        r.on(HOST, "/upload", FileHost::upload);
        r.on(HOST, "/files/{id}/{name}", FileHost::file);
    }

    /** Keeps the file part "file"; data [type, "[serverId,id,path]"] (type image or file). */
    private static Answer upload(Request r, State s) {
        List<Request.Param> parts = r.files("file");
        if (parts.isEmpty()) parts = r.files(null);
        if (parts.isEmpty()) return Answer.beautyError(1, "Файл не передан");
        Request.Param p = parts.get(0);
        if (p.bytes == null || p.bytes.length == 0) return Answer.beautyError(1, "Пустой файл");
        Map<String, Object> row = s.storeFile(p.fileName, contentType(p), p.bytes);
        return Answer.beauty(Json.arr(kind(row), Json.write(Json.arr(SERVER_ID, Json.i(row, "id"), path(row)))));
    }

    /** A stored file by id (the name part may carry the ".jpg" the app adds to images). */
    private static Answer file(Request r, State s) {
        Map<String, Object> row = s.find("files", r.pathInt("id"));
        byte[] bytes = row == null ? null : s.fileBytes(Json.l(row, "id"));
        if (bytes == null) return Answer.json(404, Json.obj("error", Json.obj("code", 404, "message", "Файл не найден")));
        return Answer.bytes(Json.str(row, "type"), bytes);
    }

    /** "image" for pictures, "file" for anything else. */
    static String kind(Map<String, Object> row) {
        return Json.str(row, "type", "").startsWith("image/") ? "image" : "file";
    }

    /**
     * The path of a stored file on this server, relative to the server URL: "files/<id>/<name>",
     * for images without the extension, because ServerImage appends ".jpg" to them.
     */
    static String path(Map<String, Object> row) {
        String name = Json.str(row, "name", "file");
        if ("image".equals(kind(row))) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
        }
        return "files/" + Json.i(row, "id") + "/" + name;
    }

    /** A message attachment ("joining" item): the JSON text of [type, "[serverId,id,path]"]. */
    static String fileRef(Map<String, Object> row) {
        return Json.write(Json.arr(kind(row), Json.write(Json.arr(SERVER_ID, Json.i(row, "id"), path(row)))));
    }

    /** The app posts every file as application/octet-stream, so pictures are told by their bytes. */
    private static String contentType(Request.Param p) {
        byte[] b = p.bytes;
        if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) return "image/jpeg";
        if (b.length >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        if (p.contentType != null && !p.contentType.startsWith("application/octet-stream")) return p.contentType;
        String guess = p.fileName == null ? null : URLConnection.guessContentTypeFromName(p.fileName);
        return guess != null ? guess : "application/octet-stream";
    }
}
