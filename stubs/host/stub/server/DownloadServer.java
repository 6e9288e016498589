// Stand-in for the game's data download server (the URLs in assets/script/download.txt).
// Serves the flat files of one folder on localhost: HEAD with Content-Length, GET,
// Range "bytes=N-" / "bytes=N-M" with 206 and Content-Range, 416 past the end, 404 otherwise.
// With ignoreRange set it answers as a server without range support: 200 and the whole file.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadServer implements AutoCloseable {
	/** Port used by the URLs in download.txt. */
	public static final int PORT = 18080;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** One entry a request: "METHOD name range-or-dash status". */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File dir;
	public volatile boolean ignoreRange;

	private DownloadServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts serving dir on localhost:port (0 picks a free port); close() stops it. */
	public static DownloadServer start(int port, File dir) throws IOException {
		return new DownloadServer(port, dir);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String method = ex.getRequestMethod();
			String name = ex.getRequestURI().getPath().substring(1);
			String range = ex.getRequestHeaders().getFirst("Range");
			File file = new File(dir, name);
			boolean head = method.equals("HEAD");
			long len = file.length(), start = 0, end = len - 1;
			int status = 200;
			if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
				status = 404;
			} else if (!head && !method.equals("GET")) {
				status = 405;
			} else if (range != null && !head && !ignoreRange) {
				// A Range that does not parse, or ends before it starts, is ignored (200).
				Matcher m = RANGE.matcher(range.trim());
				if (m.matches()) {
					long s = Long.parseLong(m.group(1));
					long e = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
					if (s >= len) {
						status = 416;
						ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
					} else if (e >= s) {
						status = 206;
						start = s;
						end = e;
					}
				}
			}
			log.add(method + " " + name + " " + (range == null ? "-" : range) + " " + status);
			if (status >= 400) {
				ex.sendResponseHeaders(status, -1);
			} else {
				serve(ex, file, head, status, start, end, len);
			}
		}
	}

	private static void serve(HttpExchange ex, File file, boolean head, int status,
			long start, long end, long len) throws IOException {
		long count = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (status == 206) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		if (head) {
			// The exchange adds no Content-Length for HEAD, so it is set here.
			ex.getResponseHeaders().set("Content-Length", Long.toString(len));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n) {
				out.write(buf, 0, n);
			}
		}
	}

	/** Usage: DownloadServer [port [folder]]; defaults 18080 and stubs/download. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/download");
		DownloadServer s = start(port, dir);
		System.out.println("Serving " + dir.getAbsolutePath() + " on http://localhost:" + s.port() + "/");
	}
}
