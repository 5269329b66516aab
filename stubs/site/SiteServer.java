/*
 * Stand-in for the video site, which can't be reached from here. Run it with
 *   java stubs/site/SiteServer.java 8080 [stubs/site/videos.txt]
 * and point the app's JVM at it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080).
 * It answers /<category>/index.html (page 1) and /<category>/index<N>.html (page N) in the list
 * markup that Mhys2Fragment parses, built from the data file (category|name|episode|other a line),
 * PAGE rows a page and 404 past the last page, and every /pic/<n>.png poster with one solid PNG.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SiteServer {
	
	static final int PAGE = 3;
	static final Pattern LIST = Pattern.compile("/(\\w+)/index(\\d*)\\.html");
	static final Map<String, List<String[]>> videos = new HashMap<>();
	static byte[] poster;
	
	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/site/videos.txt"))) {
			String[] video = line.split("\\|");
			if (video.length == 4) {
				videos.computeIfAbsent(video[0], k -> new ArrayList<>()).add(video);
			}
		}
		BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x5C6BC0));
		g.fillRect(0, 0, 90, 120);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		poster = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", SiteServer::answer);
		server.start();
		System.out.println("video site stand-in on 127.0.0.1:" + args[0]);
	}
	
	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher m = LIST.matcher(path);
		if (path.matches("/pic/\\d+\\.png")) {
			send(exchange, 200, "image/png", poster);
		} else if (m.matches() && videos.containsKey(m.group(1))) {
			List<String[]> all = videos.get(m.group(1));
			int page = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
			int from = (page - 1) * PAGE;
			if (page < 1 || from >= all.size()) {
				send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
			StringBuilder html = new StringBuilder("<html><body><ul class=\"stui-vodlist clearfix\">\n");
			for (int i = from; i < Math.min(from + PAGE, all.size()); i++) {
				String[] video = all.get(i);
				html.append("<li class=\"col-md-6 col-sm-4 col-xs-3\"><div class=\"stui-vodlist__box\">")
						.append("<a class=\"stui-vodlist__thumb lazyload\" href=\"/").append(video[0]).append("/").append(i + 1)
						.append(".html\" title=\"").append(video[1]).append("\" data-original=\"").append(host).append("/pic/").append(i + 1)
						.append(".png\"><span class=\"pic-text text-right\">").append(video[2]).append("</span></a>")
						.append("<p class=\"text text-overflow text-muted hidden-xs\">").append(video[3]).append("</p></div></li>\n");
			}
			html.append("</ul>\n<ul class=\"stui-page text-center clearfix\"><li class=\"active\">").append(page).append("</li></ul></body></html>");
			send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
	
	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
