package mitanix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/*
 * SenderRecver: one message channel on a Socket.
 *    A message is its length as an int, then its bytes.
 *
 *    Objects travel as gzip-compressed Java serialization; only the
 *    classes of this protocol, a command String or a WordCAState,
 *    are read back.
 *
 */
public class SenderRecver {

	private static final ObjectInputFilter protocolClasses =
		ObjectInputFilter.Config.createFilter("java.lang.String;mitanix.WordCAState;mitanix.LetterAtom;!*");

	private final DataInputStream in;
	private final DataOutputStream out;

	public SenderRecver(Socket sock) throws IOException {

		this.in = new DataInputStream(sock.getInputStream());
		this.out = new DataOutputStream(sock.getOutputStream());
	}

	public void send(byte[] message) throws IOException {

		this.out.writeInt(message.length);
		this.out.write(message);
		this.out.flush();
	}

	// Throws EOFException when the peer has closed.
	public byte[] recv() throws IOException {

		byte[] message = new byte[this.in.readInt()];
		this.in.readFully(message);
		return message;
	}

	public static byte[] objToZippedByteArray(Serializable obj) throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			oos.writeObject(obj);
		}
		return bytes.toByteArray();
	}

	public static Serializable zippedByteArrayToObject(byte[] zipped)
		throws IOException, ClassNotFoundException {

		try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(zipped)))) {
			ois.setObjectInputFilter(SenderRecver.protocolClasses);
			return (Serializable)ois.readObject();
		}
	}

}
