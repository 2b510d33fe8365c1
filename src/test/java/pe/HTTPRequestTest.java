/*
 * Sends one service call through a real loopback socket. A thread accepts one connection, parses
 * it with HTTPRequest and answers with a fixed XML body. Meanwhile the Client sends a user, a
 * password and a parameter that contain spaces, reserved URL characters and non-ASCII letters. The
 * test checks that each value arrives unchanged and that the element text of the reply comes back.
 */
package pe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRequestTest {
	private static final String ODD = "a b&c=d+e%20f?g/h ü€";

	@Test(timeout = 20000)
	public void readsPostSentByClient() throws Exception {
		// Port 0 picks a free port; the backlog is one, since only one connection is expected.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The accept and read timeouts end the thread if the client never connects or stops
		// sending, inside the test's 20 second limit.
		server.setSoTimeout(15000);
		// One-element arrays carry results out of the anonymous thread; join() below makes the
		// writes visible to the test.
		final HTTPRequest[] received = new HTTPRequest[1];
		final boolean[] ok = new boolean[1];
		Thread serverThread = new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					socket.setSoTimeout(10000);
					received[0] = new HTTPRequest();
					ok[0] = received[0].readRequest(socket);
					byte[] body = "<response>done</response>".getBytes("UTF-8");
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
							+ "\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
					out.write(body);
					out.flush();
					socket.close();
				}
				catch (Exception e) {
				}
			}
		};
		serverThread.start();

		Client client = new Client(false);
		client.setServerPort(server.getLocalPort());
		client.setPassword("jo é", "p&ss=1");
		String response = client.callService("addAttachment", "42", ODD);
		serverThread.join();
		server.close();

		assertEquals("done", response);
		assertTrue(ok[0]);
		assertEquals("addAttachment", received[0].getCommand());
		assertEquals("42", received[0].getParameter("param1"));
		assertEquals(ODD, received[0].getParameter("param2"));
		assertEquals("jo é", received[0].getParameter("user_id"));
		assertEquals("p&ss=1", received[0].getParameter("password"));
	}
}
