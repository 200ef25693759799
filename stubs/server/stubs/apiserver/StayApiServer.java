/*
 * Stand-in for the Stay API server (the app's remote content service), which cannot be had here.
 * It serves, on 127.0.0.1 only, every call the app makes under the API root (info, session, user,
 * city, guide, place, category, partners, discover, search, find, suggest, rating, image, invite,
 * batch, scaleimage/<id>/<w>x<h>/) and the image files the data names under /files/. The data and
 * the logic live in StayStore; this file is the HTTP side: requests, the `stay` session cookie,
 * form, multipart and JSON bodies, and images drawn on the fly as solid-colour PNGs.
 * Start: StayApiServer.start(port) (tests), or main (port 18080 unless given) which blocks.
 */
package stubs.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class StayApiServer
{
	public static final int DEFAULT_PORT = 18080;
	/** The seed file; the system property stay.api.seed overrides it. */
	static final String SEED = "stubs/data/api/seed.json";

	static final ObjectMapper JSON = new ObjectMapper();

	/** One request as the store sees it. */
	static final class Req
	{
		String method, path, token;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Part> files = new HashMap<String, Part>();
		Object json;
		Map<String, Object> user;

		String get(String key)
		{
			return params.get(key);
		}

		boolean has(String key)
		{
			return params.containsKey(key);
		}
	}

	/** One uploaded file of a multipart body. */
	static final class Part
	{
		String fileName, type;
		byte[] data;
	}

	/** One answer: status, body, content type and an optional Set-Cookie value. */
	static final class Resp
	{
		int status = 200;
		byte[] body = new byte[0];
		String type = "application/json; charset=utf-8", cookie;
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	final StayStore mStore;

	private StayApiServer(int port) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mStore = new StayStore(new File(System.getProperty("stay.api.seed", SEED)),
				"http://127.0.0.1:" + mServer.getAddress().getPort());
		mExecutor = Executors.newFixedThreadPool(8);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static StayApiServer start(int port) throws IOException
	{
		return new StayApiServer(port);
	}

	public int port()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws Exception
	{
		StayApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Stay API stand-in on http://127.0.0.1:" + server.port() + "/api/");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Resp resp;
		try
		{
			Req req = read(exchange);
			synchronized (mStore)
			{
				req.user = mStore.authenticate(req);
				resp = route(req);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			resp = mStore.error(500, "Server error: " + e);
		}
		if (resp.cookie != null)
		{
			exchange.getResponseHeaders().add("Set-Cookie", resp.cookie);
		}
		exchange.getResponseHeaders().set("Content-Type", resp.type);
		exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(resp.body);
		}
	}

	private Resp route(Req req) throws IOException
	{
		String path = req.path;
		if (path.startsWith("/files/"))
		{
			return file(path);
		}
		if (path.startsWith("/api/scaleimage/"))
		{
			String[] parts = path.substring("/api/scaleimage/".length()).split("/");
			String[] size = parts.length > 1 ? parts[1].split("x") : new String[0];
			if (size.length != 2)
			{
				return mStore.error(400, "Use scaleimage/<id>/<width>x<height>/");
			}
			Map<String, Object> image = mStore.images.get(parts[0]);
			if (image == null)
			{
				return mStore.error(404, "No image " + parts[0]);
			}
			return png(image, Math.min(Integer.parseInt(size[0]), 2048), Math.min(Integer.parseInt(size[1]), 2048));
		}
		if (path.startsWith("/api/"))
		{
			String name = path.substring(5);
			return mStore.api(name.endsWith("/") ? name.substring(0, name.length() - 1) : name, req);
		}
		return mStore.error(404, "Not found: " + path);
	}

	/** A file the data names: an image record's own bytes or colour, else a colour taken from the name. */
	private Resp file(String path) throws IOException
	{
		if (path.startsWith("/files/images/"))
		{
			String name = path.substring("/files/images/".length());
			int dot = name.indexOf('.');
			Map<String, Object> image = mStore.images.get(dot < 0 ? name : name.substring(0, dot));
			if (image == null)
			{
				return mStore.error(404, "No image " + name);
			}
			byte[] data = mStore.imageBytes.get(image.get("ID"));
			if (data != null)
			{
				Resp resp = new Resp();
				resp.body = data;
				resp.type = String.valueOf(image.get("ContentType"));
				return resp;
			}
			return png(image, 480, 320);
		}
		if (!path.endsWith(".png") && !path.endsWith(".jpg"))
		{
			return mStore.error(404, "Not found: " + path);
		}
		Map<String, Object> named = new HashMap<String, Object>();
		named.put("Color", StayStore.colorOf(path));
		return png(named, 240, 160);
	}

	/** The image scaled to width x height: uploaded bytes are redrawn, other images are their solid colour. */
	private Resp png(Map<String, Object> image, int width, int height) throws IOException
	{
		BufferedImage out = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		byte[] data = image.get("ID") == null ? null : mStore.imageBytes.get(image.get("ID"));
		BufferedImage source = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		if (source != null)
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, out.getWidth(), out.getHeight(), null);
		}
		else
		{
			g.setColor(Color.decode(String.valueOf(image.getOrDefault("Color", StayStore.colorOf(String.valueOf(image.get("ID")))))));
			g.fillRect(0, 0, out.getWidth(), out.getHeight());
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		Resp resp = new Resp();
		resp.body = bytes.toByteArray();
		resp.type = "image/png";
		return resp;
	}

	// ---- reading a request ----

	private static Req read(HttpExchange exchange) throws IOException
	{
		Req req = new Req();
		req.method = exchange.getRequestMethod();
		req.path = exchange.getRequestURI().getPath();
		parseForm(exchange.getRequestURI().getRawQuery(), req.params);
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null)
		{
			for (String header : cookies)
			{
				for (String cookie : header.split(";"))
				{
					String c = cookie.trim();
					if (c.startsWith("stay=") && c.length() > 5)
					{
						req.token = c.substring(5);
					}
				}
			}
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody())
		{
			body = in.readAllBytes();
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type.toLowerCase();
		if (body.length == 0)
		{
			return req;
		}
		if (type.startsWith("multipart/form-data"))
		{
			String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
			parseMultipart(body, boundary, req);
		}
		else if (type.startsWith("application/x-www-form-urlencoded"))
		{
			parseForm(new String(body, StandardCharsets.UTF_8), req.params);
		}
		else
		{
			req.json = JSON.readValue(body, Object.class);
		}
		return req;
	}

	private static void parseForm(String form, Map<String, String> into)
	{
		if (form == null || form.isEmpty())
		{
			return;
		}
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req req)
	{
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0)
		{
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
			{
				break;
			}
			start += 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
			if (next < 0)
			{
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			String name = headerValue(headers, "name"), fileName = headerValue(headers, "filename");
			if (name != null && fileName == null)
			{
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			else if (name != null)
			{
				Part part = new Part();
				part.fileName = fileName;
				part.data = data;
				part.type = headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim();
				if (part.type.equals(headers.trim()))
				{
					part.type = "application/octet-stream";
				}
				req.files.put(name, part);
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String key)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
			{
				if (data[i + j] != what[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
