// Stand-in for the video portal's server, which can't be had here: a small HTTP server on 127.0.0.1
// that serves the portal's paths (such as /android/notify.php) from the files of a folder.
// The app reaches it unchanged through the JVM's proxy: http.proxyHost=127.0.0.1, http.proxyPort=<port>.
// Run: java stubs/portal/videoportal/PortalServer.java <folder> <port>
package videoportal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PortalServer {
	
	public static HttpServer start(Path folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]), Integer.parseInt(args[1]));
	}
}
