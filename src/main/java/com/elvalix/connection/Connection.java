/*
 * Runs one TCP connection, made through Android's SSL socket factory, on its own daemon thread and
 * reports its life to a ConnectionPlugin hook. open() starts the thread. run() connects, calls
 * onOpened, then reads frames: a text header line whose second field is a byte count, followed by
 * that many bytes, each body passed to onReceived decoded as UTF-8. close() shuts the socket,
 * which ends the read loop, and onClosed follows once the thread stops or fails to connect. write
 * and close share the object's monitor, which callers may also hold to group several writes.
 */
package com.elvalix.connection;

import android.net.SSLCertificateSocketFactory;

import com.elvalix.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.SocketFactory;

public class Connection extends Thread {
	
	private Socket socket;
	private BufferedInputStream reader;
	private PrintWriter writer;
	private String host;
	private int port;
	private ConnectionPlugin hook;
	/**
	 * Set by close(). The read loop checks it only between frames, so it is closing the socket
	 * that unblocks a pending read.
	 */
	private Boolean mustClose;

	public Connection(ConnectionPlugin hook, String host, int port) throws UnknownHostException, IOException {
		super();
		this.setDaemon(true); // does not keep the process alive
		this.mustClose = false;
		this.host = host;
		this.port = port;
		this.hook = hook;
	}
	
	/**
	 * Besides the socket flags, this probes available() on the input stream: a stream whose socket
	 * was closed throws there, which makes the result false.
	 */
	public synchronized boolean isConnected() {
		boolean b = (this.socket != null && this.socket.isConnected() && this.socket.isBound() && !this.socket.isClosed() && !this.socket.isInputShutdown() && ! this.socket.isOutputShutdown());
		if (b) {
			try {
				this.socket.getInputStream().available();
			} catch (IOException ioe) {
				b = false;
			}
		}
		return b;
	}
	
	/**
	 * Starts the thread, so run() does the connecting. A Thread can be started only once, so each
	 * instance opens a single connection.
	 */
	public synchronized void open() {
		this.start();
	}

	public synchronized void close() {
		try {
			Utils.debug("Connection.close()");
			if (this.socket != null) this.socket.close();
			this.mustClose = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void write(String data) throws IOException {
		this.writer.print(data);
		this.writer.flush();
		// PrintWriter keeps I/O errors to itself; checkError tells of them.
		if (this.writer.checkError()) throw new IOException("write failed");
	}
	
	private static String byteListToString(List<Byte> list, Charset charset) {
		String val;
		if (list == null) val = "";
		else {
			byte[] b = new byte[list.size()];
			int i = 0;
			for(Byte e : list) {
				b[i++] = e.byteValue();
			}
			val = new String(b, charset);
		}
		return val;
	}
	
	@Override
	public void run() {
		try {
			SocketFactory factory = SSLCertificateSocketFactory.getDefault();
			this.socket = factory.createSocket(this.host, this.port);
			this.writer = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream(), "UTF-8"), true);
			this.reader = new BufferedInputStream(this.socket.getInputStream());
		} catch (UnknownHostException uhe) {
			this.close();
			this.hook.onClosed(this.host, this.port, "unknown_host");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			this.close();
			this.hook.onClosed(this.host, this.port, "unknown_error " + e.getMessage());
			return;
		}
		try {
			this.hook.onOpened(this.host, this.port);
			READ_LOOP:
			while(! this.mustClose) {
				String line = "";
				char c;
				int b;
				// Builds the header one byte at a time. Either '\n' or '\r' ends it, so a "\r\n"
				// ending yields an extra empty line, which the check below skips.
				while ( (b = this.reader.read()) != -1 && ((c = (char)b) != '\n' && c != '\r')  ) {
					line = line + c;
				} 
				if (b == - 1) {
					Utils.debug("Connection.run(): peer closed the connection");
					break READ_LOOP;
				}
				if (line != "") {
					String[] elements = line.split(" ");
					// A header such as "1.0 5" splits into two fields and announces a 5-byte body.
					// Lines with any other field count are ignored, and no body is read for them.
					if (elements.length == 2) {
						int len = Integer.parseInt(elements[1]);
						if (len < 0) {
							throw new IOException("Invalid data length: " + len);
						}
						int chunk_size = 4096;
						byte[] chunk = new byte[chunk_size];
						ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, chunk_size));
						int bytes_offset = 0;
						int read_len;
						// read may return fewer bytes than asked. For len 10000, the calls ask for
						// at most 4096, 4096, then the 1808 still missing, and the loop runs until
						// exactly len bytes are stored.
						while (bytes_offset < len) {
							read_len = this.reader.read(chunk, 0, Math.min(chunk_size, len - bytes_offset));
							if (read_len == -1) {
								throw new IOException("Connection closed while reading data");
							}
							bytes.write(chunk, 0, read_len);
							bytes_offset += read_len;
						}
						String utf8 = new String(bytes.toByteArray(), "UTF-8");
						this.hook.onReceived(this.host, this.port, utf8);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		Utils.debug("Connection.run(): STOPPED");
		this.close();
		this.hook.onClosed(this.host, this.port, "closed");
	}
	
}
