// A stand-in for a real mail server, for local runs and tests: it takes mail over SMTP and serves it over POP3, kept in memory.
package localmail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Mail to any address is kept in that address's mailbox. POP3 logs in with the address as user
 * and any password. Usage: java localmail.LocalMailServer [smtpPort [pop3Port]] (2525 and 1110).
 */
public class LocalMailServer {
	private final Hashtable boxes = new Hashtable();
	private final ServerSocket smtp, pop3;

	public LocalMailServer(int smtpPort, int pop3Port) throws IOException {
		smtp = new ServerSocket(smtpPort, 50, InetAddress.getLoopbackAddress());
		pop3 = new ServerSocket(pop3Port, 50, InetAddress.getLoopbackAddress());
		listen(smtp, true);
		listen(pop3, false);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		new LocalMailServer(args.length > 0 ? Integer.parseInt(args[0]) : 2525, args.length > 1 ? Integer.parseInt(args[1]) : 1110);
		// the listeners are daemons: serve until the program is stopped
		Thread.currentThread().join();
	}

	public int getSmtpPort() { return smtp.getLocalPort(); }
	public int getPop3Port() { return pop3.getLocalPort(); }

	/** The mails (headers and text) in an address's mailbox. */
	public Vector getMails(String address) {
		synchronized (boxes) {
			return new Vector(box(address));
		}
	}

	public void close() throws IOException {
		smtp.close();
		pop3.close();
	}

	private Vector box(String address) {
		String key = address.trim().toLowerCase();
		if (boxes.get(key) == null) boxes.put(key, new Vector());
		return (Vector) boxes.get(key);
	}

	private void listen(final ServerSocket server, final boolean isSmtp) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					final Socket s = server.accept();
					new Thread(() -> {
						try (Socket c = s) {
							BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
							PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(c.getOutputStream(), "ISO-8859-1"));
							if (isSmtp) smtp(in, out); else pop3(in, out);
						}
						catch (IOException e) {
						}
					}).start();
				}
				catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void reply(PrintWriter out, String line) {
		out.print(line + "\r\n");
		out.flush();
	}

	private void smtp(BufferedReader in, PrintWriter out) throws IOException {
		reply(out, "220 localhost SMTP stand-in");
		Vector to = new Vector();
		String line;
		while ((line = in.readLine()) != null) {
			String cmd = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
			if (cmd.equals("RCPT")) {
				// RCPT is taken with 250 even when no MAIL came first, unlike a standard SMTP
				// server, which answers 503 to a RCPT out of sequence.
				to.add(line.substring(line.indexOf('<') + 1, line.lastIndexOf('>')));
				reply(out, "250 OK");
			}
			else if (cmd.equals("DATA")) {
				reply(out, "354 End data with <CR><LF>.<CR><LF>");
				StringBuffer mail = new StringBuffer();
				while ((line = in.readLine()) != null && !line.equals(".")) {
					mail.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
				}
				synchronized (boxes) {
					// Each recipient's mailbox gets the text just as received, with no Received
					// trace line added, unlike a standard SMTP server, which prepends one when it
					// accepts a message.
					for (int i = 0; i < to.size(); i++) box((String) to.elementAt(i)).add(mail.toString());
				}
				to = new Vector();
				reply(out, "250 OK");
			}
			else if (cmd.equals("QUIT")) {
				reply(out, "221 Bye");
				return;
			}
			else if (cmd.equals("MAIL") || cmd.equals("RSET")) {
				to = new Vector();
				reply(out, "250 OK");
			}
			else if (cmd.equals("HELO") || cmd.equals("EHLO") || cmd.equals("NOOP")) {
				reply(out, "250 localhost");
			}
			else {
				reply(out, "502 Not implemented");
			}
		}
	}

	private void pop3(BufferedReader in, PrintWriter out) throws IOException {
		reply(out, "+OK POP3 stand-in");
		Vector box = null, mails = new Vector(), deleted = new Vector();
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.split(" ");
			String cmd = w[0].toUpperCase();
			int n = w.length > 1 && w[1].matches("\\d+") ? Integer.parseInt(w[1]) : 0;
			String mail = n > 0 && n <= mails.size() && !deleted.contains(n - 1) ? (String) mails.elementAt(n - 1) : null;
			if (cmd.equals("USER")) {
				synchronized (boxes) {
					box = box(w.length > 1 ? w[1] : "");
					mails = new Vector(box);
				}
				reply(out, "+OK");
			}
			else if (cmd.equals("QUIT")) {
				if (box != null) {
					synchronized (boxes) {
						for (int i = 0; i < deleted.size(); i++) box.remove(mails.elementAt((Integer) deleted.elementAt(i)));
					}
				}
				reply(out, "+OK Bye");
				return;
			}
			else if (box == null && !cmd.equals("CAPA")) {
				reply(out, cmd.equals("PASS") ? "-ERR USER first" : "-ERR not logged in");
			}
			else if (cmd.equals("PASS") || cmd.equals("NOOP")) {
				reply(out, "+OK");
			}
			else if (cmd.equals("RSET")) {
				deleted.clear();
				reply(out, "+OK");
			}
			else if (cmd.equals("STAT")) {
				int count = 0, size = 0;
				for (int i = 0; i < mails.size(); i++) {
					if (!deleted.contains(i)) {
						count++;
						size += ((String) mails.elementAt(i)).length();
					}
				}
				reply(out, "+OK " + count + " " + size);
			}
			else if ((cmd.equals("LIST") || cmd.equals("UIDL")) && w.length == 1) {
				reply(out, "+OK");
				for (int i = 0; i < mails.size(); i++) {
					String m = (String) mails.elementAt(i);
					// The unique-id is the hex identity hash of the stored string, so it holds
					// only while this process keeps that mail, whereas standard POP3 unique-ids
					// persist across sessions.
					if (!deleted.contains(i)) reply(out, (i + 1) + " " + (cmd.equals("LIST") ? "" + m.length() : Integer.toHexString(System.identityHashCode(m))));
				}
				reply(out, ".");
			}
			else if (mail == null) {
				reply(out, "-ERR no such message or command");
			}
			else if (cmd.equals("LIST")) {
				reply(out, "+OK " + n + " " + mail.length());
			}
			else if (cmd.equals("UIDL")) {
				reply(out, "+OK " + n + " " + Integer.toHexString(System.identityHashCode(mail)));
			}
			else if (cmd.equals("DELE")) {
				deleted.add(n - 1);
				reply(out, "+OK");
			}
			else if (cmd.equals("RETR") || cmd.equals("TOP")) {
				String[] lines = mail.split("\r\n", -1);
				int body = -1, max = cmd.equals("TOP") && w.length > 2 ? Integer.parseInt(w[2]) : Integer.MAX_VALUE;
				reply(out, "+OK");
				for (int i = 0; i < lines.length - 1 && (body == -1 || i - body <= max); i++) {
					if (body == -1 && lines[i].length() == 0) body = i;
					reply(out, lines[i].startsWith(".") ? "." + lines[i] : lines[i]);
				}
				reply(out, ".");
			}
			else {
				reply(out, "-ERR not implemented");
			}
		}
	}
}
