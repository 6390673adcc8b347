package mitanix;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.jcip.annotations.ThreadSafe;

/*
 * WordCAServer: accepts TCP connections and hands each socket
 *    to its ConnectionHandler.
 *
 *    Listens on tryPort, or on a free port that the system gives
 *    when tryPort is taken.
 *
 */
@ThreadSafe
public class WordCAServer implements Runnable {

	private final ConnectionHandler handler;
	private final ServerSocket serverSocket;
	private volatile boolean isShutdown = false;

	public WordCAServer(ConnectionHandler handler, int tryPort)
		throws IOException {

		this.handler = handler;
		ServerSocket ss;
		try {
			ss = new ServerSocket(tryPort);
		} catch (BindException e) {
			ss = new ServerSocket(0);
		}
		this.serverSocket = ss;
	}

	@Override
	public void run() {

		while (!this.isShutdown) {
			try {
				Socket sock = this.serverSocket.accept();
				this.handler.accept(sock);
			} catch (IOException e) {
				if (this.isShutdown)
					return;
				System.err.println("WordCAServer accept error: " + e.getClass().getName() + ": " + e.getMessage());
			}
		}

	}

	//  Shutdown: closing the server socket ends a blocked accept().
	public void shutdown() {

		this.isShutdown = true;
		try {
			this.serverSocket.close();
		} catch (IOException e) {
		}
	}

	// The local host's address; null if it cannot be found.
	public String getIPaddress() {

		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			return null;
		}
	}

	public int getPort() {

		return this.serverSocket.getLocalPort();
	}

}
