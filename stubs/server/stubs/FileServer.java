/*
 * Stand-in for the game-centre server: serves a folder over HTTP (GET, HEAD,
 * single byte ranges) and also answers as an HTTP proxy, so
 * -Dhttp.proxyHost/-Dhttp.proxyPort point the app's fixed host at it.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.regex.*;

public class FileServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final ServerSocket server;
    private final File root;

    public FileServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> handle(socket));
                } catch (IOException e) {
                    // closed, or a failed accept: the loop condition decides
                }
            }
        });
    }

    public void close() throws IOException {
        server.close();
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] request = readLine(in).split(" ");
            String range = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            if (request.length != 3 || !request[0].matches("GET|HEAD")) {
                respond(out, "405 Method Not Allowed", "", null, 0, 0);
            } else {
                serve(out, request[0].equals("GET"), resolve(request[1]), range);
            }
            out.flush();
        } catch (Exception e) {
            // one bad connection must not stop the server
        }
    }

    private void serve(OutputStream out, boolean body, File file, String range) throws IOException {
        if (file == null || !file.isFile()) {
            respond(out, "404 Not Found", "", null, 0, 0);
            return;
        }
        long total = file.length();
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            respond(out, "200 OK", "Accept-Ranges: bytes\r\n", body ? file : null, 0, total);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? total - 1 : Long.parseLong(m.group(2));
        if (start >= total || end < start) {
            String unsatisfied = "Content-Range: bytes */" + total + "\r\n";
            respond(out, "416 Range Not Satisfiable", unsatisfied, null, 0, 0);
            return;
        }
        end = Math.min(end, total - 1);
        String slice = "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n";
        respond(out, "206 Partial Content", slice, body ? file : null, start, end - start + 1);
    }

    /** Maps a request target (path or absolute proxy URL) to a file under root, or null. */
    private File resolve(String target) throws IOException {
        String path = target.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "")
            .replaceFirst("[?#].*", "");
        path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    private static void respond(OutputStream out, String status, String extra,
                                File file, long offset, long length) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + extra
            + "Content-Type: application/octet-stream\r\nContent-Length: " + length
            + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (file == null) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] buf = new byte[64 * 1024];
            while (length > 0) {
                int n = (int) Math.min(buf.length, length);
                raf.readFully(buf, 0, n);
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        FileServer server = new FileServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("serving " + args[1] + " on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
