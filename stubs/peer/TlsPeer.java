/*
 * Stand-in for the app's server, which is not part of this project: a TLS peer on localhost that
 * speaks the Connection plugin's framing. It reads frames "WORD N\n" followed by N bytes and
 * answers each with "1.0 N\n" and the same N bytes.
 * Alone: java stubs/peer/TlsPeer.java PORT KEYSTORE PASSWORD
 */
package peer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TlsPeer extends Thread {

	/** Each connection accepted, in order */
	public final LinkedBlockingQueue<Client> clients = new LinkedBlockingQueue<Client>();
	private final ServerSocket server;

	public TlsPeer(int port, String keystore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		this.server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.setDaemon(true);
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Client client = new Client(this.server.accept());
				this.clients.add(client);
				client.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		this.server.close();
		for (Client client : this.clients) client.socket.close();
	}

	public static class Client extends Thread {

		/** Each frame received, header line and body as UTF-8 */
		public final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		/** Counted down once the app side has closed the socket */
		public final CountDownLatch closed = new CountDownLatch(1);
		public final Socket socket;

		Client(Socket socket) {
			this.socket = socket;
			this.setDaemon(true);
		}

		public void write(String data) throws IOException {
			this.write(data.getBytes(StandardCharsets.UTF_8));
		}

		private synchronized void write(byte[]... parts) throws IOException {
			OutputStream out = this.socket.getOutputStream();
			for (byte[] part : parts) out.write(part);
			out.flush();
		}

		@Override
		public void run() {
			try {
				InputStream in = new BufferedInputStream(this.socket.getInputStream());
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					if (b != '\n') {
						line.write(b);
						continue;
					}
					String header = line.toString(StandardCharsets.UTF_8);
					line.reset();
					if (header.isEmpty()) continue;
					int length = Integer.parseInt(header.split(" ")[1]);
					byte[] body = in.readNBytes(length);
					this.frames.add(header + "\n" + new String(body, StandardCharsets.UTF_8));
					this.write(("1.0 " + length + "\n").getBytes(StandardCharsets.UTF_8), body);
				}
			} catch (IOException e) {
				// the socket closed under the read
			}
			this.closed.countDown();
		}
	}

	public static void main(String[] args) throws Exception {
		TlsPeer peer = new TlsPeer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("TLS peer on localhost:" + peer.getPort());
		peer.run();
	}

}
