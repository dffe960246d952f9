package oz.scheduler.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: an SMTP server on loopback that answers every command and keeps each message. */
public class TinySmtpServer implements AutoCloseable, Runnable {
	public final List<String> messages = new CopyOnWriteArrayList<String>();
	private final ServerSocket server;
	private final Thread thread;

	public TinySmtpServer() throws IOException {
		// Port 0 picks a free port, with a backlog of 5, bound to loopback only.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		thread = new Thread(this, "tiny-smtp");
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				// A client that goes silent for 10 s raises a timeout, which the catch below
				// takes, and the loop goes back to accept.
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				OutputStream out = s.getOutputStream();
				reply(out, "220 localhost");
				StringBuilder message = null;
				String line;
				// Connections are served one at a time, on this thread. The CopyOnWriteArrayList
				// lets the test thread read messages while this thread adds them.
				while ((line = in.readLine()) != null) {
					if (message != null) {
						// A lone "." ends the message and is not stored. Other lines, including
						// dot-stuffed ones, are kept as received.
						if (line.equals(".")) {
							messages.add(message.toString());
							message = null;
							reply(out, "250 OK");
						} else {
							message.append(line).append('\n');
						}
					} else if (line.toUpperCase().startsWith("DATA")) {
						message = new StringBuilder();
						reply(out, "354 go on");
					} else if (line.toUpperCase().startsWith("QUIT")) {
						reply(out, "221 bye");
						break;
					} else {
						// HELO, MAIL, RCPT and any other command all get 250, so no sender or
						// recipient is ever refused.
						reply(out, "250 OK");
					}
				}
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	public void close() throws Exception {
		// Closing the socket makes accept throw, which ends the run loop.
		server.close();
		thread.join(5000);
	}
}
