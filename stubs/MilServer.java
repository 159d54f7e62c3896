// Stand-in for the site's server, for trying and testing the runner on this machine.
// Usage: java stubs/MilServer.java <port> <site dir> [bind address]
// GET /INITAPP... answers with the key=value lines of <site dir>/initapp.properties;
// a path holding target=path&mime=true&value=<file> answers with that file under <site dir>.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MilServer {
    private static final String VALUE = "target=path&mime=true&value=";

    public static void main(String[] args) throws IOException {
        Path site = Paths.get(args[1]);
        InetAddress bind = InetAddress.getByName(args.length > 2 ? args[2] : "0.0.0.0");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, bind);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> answer(socket, site)).start();
        }
    }

    private static void answer(Socket socket, Path site) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
            }
            if (request == null) {
                return;
            }
            String path = request.split(" ")[1];
            Path file = null;
            if (path.startsWith("/INITAPP")) {
                file = site.resolve("initapp.properties");
            } else if (path.contains(VALUE)) {
                file = site.resolve(path.substring(path.indexOf(VALUE) + VALUE.length()).replaceFirst("^/+", ""));
            }
            OutputStream out = socket.getOutputStream();
            if (file == null || !Files.isRegularFile(file)) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
                return;
            }
            byte[] body = Files.readAllBytes(file);
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
            out.write(body);
        } catch (IOException closed) {
        }
    }
}
