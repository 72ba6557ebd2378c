// Stands in for Dropbox's storage servers (files/upload, files/download): keeps uploaded files in a folder on this machine and serves them back, as the SDK's transport.
package example.dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.util.ProgressOutputStream;
import com.dropbox.core.v2.files.FileMetadata;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The SDK hands each request to this requestor (DbxRequestConfig.Builder.withHttpRequestor): both
 * calls are POSTs to content.dropboxapi.com with the argument JSON in the Dropbox-API-Arg header.
 * An upload's body is the file and its reply the file's metadata JSON; a download's reply is the
 * file, with the metadata JSON in the Dropbox-API-Result header. A Dropbox path is a file in the folder.
 */
public class DropboxStorage extends HttpRequestor {

    private final File folder;

    public DropboxStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final ProgressOutputStream out = new ProgressOutputStream(body);
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return out;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return answer(url, headers, body.toByteArray());
            }

            @Override
            public void setProgressListener(IOUtil.ProgressListener listener) {
                out.setListener(listener);
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String arg = null, auth = "";
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) arg = header.getValue();
            if (header.getKey().equalsIgnoreCase("Authorization")) auth = header.getValue();
        }
        if (!auth.startsWith("Bearer ") || auth.length() == 7)
            return reply(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        String path = arg == null ? null : path(arg);
        if (path == null || !path.startsWith("/"))
            return reply(400, "Error in call: missing or malformed path in Dropbox-API-Arg");
        File file = new File(folder, path.substring(1));
        if (url.endsWith("/2/files/upload")) {
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
            } catch (IOException e) {
                return reply(500, "The folder " + folder + " can't be written: " + e);
            }
            return reply(200, metadata(file));
        }
        if (url.endsWith("/2/files/download")) {
            if (!file.isFile())
                return reply(409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
            return new Response(200, new FileInputStream(file), Map.of("Content-Type", List.of("application/octet-stream"),
                    "Dropbox-API-Result", List.of(metadata(file))));
        }
        return reply(400, "Unknown API function: " + url);
    }

    // The "path" of the argument JSON, e.g. {"path":"/a.txt","mode":"overwrite",...} or {"path":"/a.txt"}.
    static String path(String json) throws IOException {
        JsonParser parser = new JsonFactory().createParser(json);
        for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken()) {
            if (token == JsonToken.FIELD_NAME && parser.getCurrentName().equals("path") && parser.nextToken() == JsonToken.VALUE_STRING)
                return parser.getText();
        }
        return null;
    }

    // The file's metadata in the SDK's own JSON form (FileMetadata.toString); the revision follows the file's time.
    static String metadata(File file) {
        Date modified = new Date(file.lastModified() / 1000 * 1000);
        String rev = String.format("%09x", file.lastModified());
        return new FileMetadata(file.getName(), "id:" + file.getName(), modified, modified, rev, file.length()).toString();
    }

    static Response reply(int status, String text) {
        return new Response(status, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), Collections.<String, List<String>>emptyMap());
    }
}
