/*
 * Stand-in for the two servers that the app names by host name and that can't be had here:
 * - the fax gateway, POST https://.../sendfax.aspx (over TLS only): reads the multipart form that
 *   makePDF.NewUpload writes, checks what a gateway checks before it accepts a fax (a sender
 *   email, a receiver fax number of 10 digits or 11 with a leading 1, a faxfile that is a PDF),
 *   keeps the PDF it accepted as <ref>.pdf in its folder and answers "SUCCESS <ref>", with a new
 *   reference for each fax; otherwise it answers a line that says what was wrong.
 * - the activation (licence) server, GET /s2_mob.php: always refuses.
 * Run: java stubs/FaxServer.java PORT [FOLDER] (PORT 0 takes a free one; the ports are printed).
 * It listens on 127.0.0.1: plain HTTP on PORT, and a proxy tunnel (CONNECT) to the gateway on the
 * second printed port. The gateway's certificate, for fax.examplesoft.example, is made with keytool
 * into FOLDER/gateway.p12 (password faxstub) the first time. Point the app at it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=TUNNEL
 * and trust that certificate (-Djavax.net.ssl.trustStore=FOLDER/gateway.p12
 * -Djavax.net.ssl.trustStorePassword=faxstub).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FaxServer {

	static final AtomicInteger FaxCount = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		File Folder = new File(args.length > 1 ? args[1] : "target/faxes");
		Folder.mkdirs();
		HttpServer Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		Server.createContext("/s2_mob.php", ex -> reply(ex, "<html><body>Activation code refused.</body></html>"));
		Server.start();
		HttpsServer Gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Gateway.setHttpsConfigurator(new HttpsConfigurator(TLS(new File(Folder, "gateway.p12"))));
		Gateway.createContext("/sendfax.aspx", ex -> reply(ex, SendFax(ex, Folder)));
		Gateway.start();
		ServerSocket Tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> Tunnel(Tunnel, Gateway.getAddress().getPort())).start();
		System.out.println("FaxServer listening on port " + Server.getAddress().getPort() + ", HTTPS tunnel on port " + Tunnel.getLocalPort());
	}

	/** The gateway's TLS context, from its key in Store, which keytool makes when it is missing. */
	static SSLContext TLS(File Store) throws Exception {
		char[] Pass = "faxstub".toCharArray();
		if (!Store.exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", Store.getPath(),
				"-storetype", "PKCS12", "-storepass", "faxstub", "-alias", "gateway", "-keyalg", "RSA", "-validity", "3650",
				"-dname", "CN=fax.examplesoft.example", "-ext", "SAN=dns:fax.examplesoft.example").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore Keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(Store)) {
			Keys.load(in, Pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(Keys, Pass);
		SSLContext Context = SSLContext.getInstance("TLS");
		Context.init(kmf.getKeyManagers(), null, null);
		return Context;
	}

	/** Acts as an HTTPS proxy for the gateway: answers each CONNECT and then passes the bytes both ways. */
	static void Tunnel(ServerSocket Listener, int GatewayPort) {
		while (true) {
			try {
				Socket In = Listener.accept();
				Socket Out = new Socket(InetAddress.getLoopbackAddress(), GatewayPort);
				InputStream Request = In.getInputStream();
				String Head = "";
				for (int c = 0; c >= 0 && !Head.endsWith("\r\n\r\n"); Head += (char) c)
					c = Request.read();
				In.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Pass(Request, Out.getOutputStream(), Out);
				Pass(Out.getInputStream(), In.getOutputStream(), In);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Copies From to To in a thread of its own and closes Ends when From ends. */
	static void Pass(InputStream From, OutputStream To, Socket Ends) {
		new Thread(() -> {
			try (Ends) {
				From.transferTo(To);
			} catch (IOException e) {
				// the other side closed
			}
		}).start();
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
