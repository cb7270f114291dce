// Stand-in for the cloud: serves packages from a folder in byte ranges and stores log uploads,
// on the JDK's HTTP server at 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Arguments: port folder. GET /NAME serves folder/NAME, honouring Range: bytes=A-B. PUT
 * /svc/gateway/v1/upload/TYPE/DEVICE/TASK stores the body as folder/uploads/TYPE/DEVICE/TASK.
 */
public final class Cloud {
    private static final String UPLOAD_PATH = "/svc/gateway/v1/upload/";

    private Cloud() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Cloud serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * @param port the port, or 0 for a free one
     * @param folder the packages to serve; uploads are stored in its uploads folder
     * @return the started server
     */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith(UPLOAD_PATH)) {
            // The rest of the path, TYPE/DEVICE/TASK, becomes nested folders under uploads, and a
            // repeat upload replaces the stored file.
            Path stored = folder.resolve("uploads").resolve(path.substring(UPLOAD_PATH.length()));
            Files.createDirectories(stored.getParent());
            Files.copy(exchange.getRequestBody(), stored, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("UPLOAD stored " + stored + " (" + Files.size(stored) + " bytes)");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String name = path.substring(1);
        Path file = folder.resolve(name);
        // Only a plain file directly inside the folder is served, and anything else gets a 404.
        if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/")
                || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int code = 200;
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only bytes=A-B is read, with B clamped to the last byte: bytes=0-99999 on a 1000-byte
        // file sends bytes 0-999 with status 206.
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Long.parseLong(bounds[0]);
            end = Math.min(Long.parseLong(bounds[1]), size - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + size);
            code = 206;
        }
        exchange.sendResponseHeaders(code, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            for (long left = end - start + 1; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }
}
