package mitanix;

import java.net.Socket;

/*
 * ConnectionHandler: takes each socket that a WordCAServer accepts.
 *
 */
public interface ConnectionHandler {

	void accept(Socket sock);

}
