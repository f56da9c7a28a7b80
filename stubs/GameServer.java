/*
 * Stand-in for the game's billing server. Billing is not rebuilt: this small loopback HTTP server only
 * answers the protocol of NetworkTask (form POST "code=N" -> short code, byte flag, UTF message) and accepts
 * ReportTask's posts ("report=N", answered with an empty 200).
 *
 * Every purchase is answered "not paid" (flag 0).
 *
 * It also serves as the proxy: a request carrying X-Online-Host is answered here in place of the host it
 * names, and the header is recorded in requests so a test can see the proxy fallback.
 *
 * Start: java stubs/GameServer.java [port]   (default 18080; listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer implements HttpHandler {

	/** One line per request: path, X-Online-Host (or "-"), body. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The bound port (useful with port 0). */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[256];
		for (int n; (n = in.read(b)) != -1; ) {
			buf.write(b, 0, n);
		}
		String body = buf.toString("UTF-8");
		String host = ex.getRequestHeaders().getFirst("X-Online-Host");
		requests.add(ex.getRequestURI().getPath() + " " + (host == null ? "-" : host) + " " + body);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int status = 200;
		if (body.startsWith("code=")) {
			int code = Integer.parseInt(body.substring(5).trim());
			DataOutputStream d = new DataOutputStream(out);
			d.writeShort(code);
			answer(code, d);
		} else if (!body.startsWith("report=")) {
			status = 400;
		}
		byte[] reply = out.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply);
		os.close();
	}

	/** Writes the flag and message that answer a "code=N" request (after the code): always "not paid". */
	protected void answer(int code, DataOutputStream d) throws IOException {
		d.writeByte(0);
		d.writeUTF("未付费: 计费服务未开通");
	}

	public static void main(String[] args) throws IOException {
		GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("billing stand-in (not paid) on 127.0.0.1:" + s.port());
	}
}
