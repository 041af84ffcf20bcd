/*
 * Each accepted connection is read to end of stream before the next one is accepted. Jobs are
 * therefore queued one per connection, in arrival order, and a sender must close its socket for
 * its job to be seen. close makes accept throw, which ends the loop and the thread.
 */
package com.zalmetec.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A network printer for the tests: listens on 127.0.0.1 port 9100 and keeps what each connection
 * sends, in the order the connections came.
 */
class NetworkPrinter implements AutoCloseable {
	private final ServerSocket server = new ServerSocket();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	NetworkPrinter() throws IOException {
		// Lets each test bind 9100 again while a socket from an earlier test may still be in
		// TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					try (InputStream in = socket.getInputStream()) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						in.transferTo(bytes);
						// A discovery only connects, and sends nothing.
						if (bytes.size() > 0) {
							// ISO-8859-1 maps each byte to one char, so control bytes such as
							// ESC/POS commands survive for contains checks.
							received.add(bytes.toString(StandardCharsets.ISO_8859_1));
						}
					}
				}
			} catch (IOException closed) {
			}
		});
		// A thread still blocked in accept can't keep the JVM alive.
		accept.setDaemon(true);
		accept.start();
	}

	/** What the next print job sent, as ISO-8859-1 text. */
	String next() throws InterruptedException {
		String job = received.poll(20, TimeUnit.SECONDS);
		if (job == null) {
			throw new AssertionError("the printer received nothing");
		}
		return job;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
