/*
 * Stand-in for the two servers that the app names by host name and that can't be had here:
 * - the fax gateway, POST /sendfax.aspx: reads the multipart form that makePDF.NewUpload writes,
 *   checks what a gateway checks before it accepts a fax (a sender email, a receiver fax number of
 *   10 digits or 11 with a leading 1, a faxfile that is a PDF), keeps the PDF it accepted as
 *   <ref>.pdf in its folder and answers "SUCCESS <ref>", with a new reference for each fax;
 *   otherwise it answers a line that says what was wrong.
 * - the activation (licence) server, GET /s2_mob.php: always refuses.
 * Run: java stubs/FaxServer.java PORT [FOLDER] (PORT 0 takes a free one; the port is printed).
 * It listens on 127.0.0.1; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaxServer {

	static final AtomicInteger FaxCount = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		File Folder = new File(args.length > 1 ? args[1] : "target/faxes");
		Folder.mkdirs();
		HttpServer Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		Server.createContext("/sendfax.aspx", ex -> reply(ex, SendFax(ex, Folder)));
		Server.createContext("/s2_mob.php", ex -> reply(ex, "<html><body>Activation code refused.</body></html>"));
		Server.start();
		System.out.println("FaxServer listening on port " + Server.getAddress().getPort());
	}

	static String SendFax(HttpExchange ex, File Folder) throws IOException {
		if (!"POST".equals(ex.getRequestMethod()))
			return "ERROR send the fax with POST";
		String Type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = Type.indexOf("boundary=");
		if (!Type.startsWith("multipart/form-data") || b < 0)
			return "ERROR expected multipart/form-data with a boundary";
		Map<String, String> Form = ReadForm(ex.getRequestBody().readAllBytes(), Type.substring(b + 9).trim());

		String Email = Form.getOrDefault("senderemail", "");
		String Fax = Form.getOrDefault("receiverfax", "").replaceAll("[^0-9]", "");
		String File = Form.get("faxfile");
		if (!Email.matches("[^@\\s]+@[^@\\s]+"))
			return "ERROR sender email missing or invalid";
		if (!(Fax.length() == 10 || (Fax.length() == 11 && Fax.startsWith("1"))))
			return "ERROR receiver fax number is not a US/Canada number";
		if (File == null || !File.startsWith("%PDF"))
			return "ERROR faxfile is not a PDF";

		String Ref = "MF" + Long.toString(System.currentTimeMillis(), 36).toUpperCase() + "-" + FaxCount.incrementAndGet();
		Files.write(new File(Folder, Ref + ".pdf").toPath(), File.getBytes(StandardCharsets.ISO_8859_1));
		return "SUCCESS " + Ref;
	}

	/** The fields of a multipart form by name, each value as ISO-8859-1 text so bytes stay as they are. */
	static Map<String, String> ReadForm(byte[] Body, String Boundary) {
		Map<String, String> Form = new HashMap<>();
		String All = new String(Body, StandardCharsets.ISO_8859_1);
		Pattern Name = Pattern.compile("name=\"([^\"]*)\"");
		for (String Part : All.split(Pattern.quote("--" + Boundary))) {
			int h = Part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			Matcher m = Name.matcher(Part.substring(0, h));
			if (!m.find())
				continue;
			String Value = Part.substring(h + 4);
			if (Value.endsWith("\r\n"))
				Value = Value.substring(0, Value.length() - 2);
			Form.put(m.group(1), Value);
		}
		return Form;
	}

	static void reply(HttpExchange ex, String Answer) throws IOException {
		byte[] b = Answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
