/*
 * Drives WordCAMTM four ways: through interpret, with a SynchronousQueue waiting for each answer;
 * through main, with the standard streams swapped out; over a socket using SenderRecver framing;
 * and through loadCAandStart. Most tests shut the CA down in a finally block so its threads and
 * listening socket don't outlive the test.
 */
package mitanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class WordCAMTMTest {

	// Hands one command to the CA and waits for its answer.
	private static CommandAndContinuation answer(WordCAMTM ca, String cmd) throws Exception {
		// A SynchronousQueue holds nothing, so the CA's hand-off waits until poll below takes it;
		// after 20 seconds poll returns null, and assertNotNull fails naming the command.
		BlockingQueue<CommandAndContinuation> queue = new SynchronousQueue<CommandAndContinuation>();
		ca.interpret(new CommandAndContinuation(-1, cmd, queue));
		CommandAndContinuation done = queue.poll(20, TimeUnit.SECONDS);
		assertNotNull(done, "no answer for " + cmd);
		return done;
	}

	private static WordCAState run(WordCAMTM ca, String cmd) throws Exception {
		return answer(ca, cmd).result;
	}

	private static WordCAMTM start(int width, int height, int threads) throws Exception {
		return new WordCAMTM(new TFTest1(), width, height, threads, null);
	}

	@Test
	public void mainRunsTypedCommands() {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("a1,1,a,abc\nr1st\nhello\n".getBytes()));
			System.setOut(new PrintStream(outBytes, true));
			System.setErr(new PrintStream(errBytes, true));
			WordCAMTM.main(new String[] { "-", "5", "3", "-" });
		} finally {
			// Restoring in finally keeps a failing main from leaving later tests with redirected
			// streams.
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		String printed = outBytes.toString();
		assertTrue(printed.contains("LOADED OK: mitanix.TFTest1"), printed);
		assertTrue(printed.contains("generation 1\n.....\n.abc.\n....."), printed);
		// Worked trace: the row "abc" sits at y=1. b has two neighbours and stays, while a and c
		// have one each and empty. Cells (2,0) and (2,2) each see a, b and c. The first of these
		// in reading order is a: for (2,0) the row above wraps to the empty y=2, and for (2,2) the
		// row above is y=1. So both cells get a.
		assertTrue(printed.contains("generation 2\n..a..\n..b..\n..a.."), printed);
		assertTrue(errBytes.toString().contains("ERROR, Invalid command string: hello"), errBytes.toString());
	}

	@Test
	public void addWritesInEachDirectionAndWraps() throws Exception {
		WordCAMTM ca = start(5, 4, 1);
		try {
			run(ca, "a4,0,a,bc");
			run(ca, "a1,0,d,cd");
			run(ca, "a2,3,/,ef");
			WordCAState state = run(ca, "a3,1,\\,gh");
			// Each add raises the generation by one. "a" writes rightward, so in the first add c
			// wraps from x=5 to x=0. "d" writes downward, "/" goes up-right (f lands at (3,2)) and
			// "\" goes down-right (h lands at (4,2)).
			assertEquals("generation 4\ncc..b\n.d.g.\n...fh\n..e..", state.toString());
		} finally {
			ca.shutdown();
		}
	}

	@Test
	public void runStatesOnTwoWorkers() throws Exception {
		WordCAMTM ca = start(6, 4, 2);
		try {
			assertEquals(1, run(ca, "a1,1,a,abc").generation);
			assertEquals("generation 3\n......\n.aba..\n......\n......", run(ca, "r2st").toString());
			// Two runs of two states take generation 1 to 5; the second shows that spaces inside
			// the command are accepted.
			assertEquals(5, run(ca, "r 2 states").generation);
		} finally {
			ca.shutdown();
		}
	}

	@Test
	public void timedRunReturnsALaterState() throws Exception {
		WordCAMTM ca = start(6, 4, 1);
		try {
			long before = run(ca, "a1,1,a,abc").generation;
			// How many states fit in 50 ms varies, so only "not earlier" is asserted.
			assertTrue(run(ca, "r50ms").generation >= before);
		} finally {
			ca.shutdown();
		}
	}

	@Test
	public void shutdownStopsAPendingRun() throws Exception {
		WordCAMTM ca = start(5, 4, 1);
		// Nothing ever polls this queue; the test checks only that, after shutdown, every thread
		// named "State…" ends within five seconds.
		ca.interpret(new CommandAndContinuation(-1, "r100se", new SynchronousQueue<CommandAndContinuation>()));
		Thread.sleep(200);
		ca.shutdown();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("State")) {
				t.join(5000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
	}

	@Test
	public void interpretRefusesBadCommands() throws Exception {
		WordCAMTM ca = start(5, 4, 1);
		try {
			// A null command, an unknown verb and a missing result queue are refused at once by
			// throwing, not answered on a queue.
			assertThrows(IllegalArgumentException.class, () -> ca.interpret(null));
			assertThrows(IllegalArgumentException.class,
					() -> ca.interpret(new CommandAndContinuation(-1, "x1,1", new SynchronousQueue<CommandAndContinuation>())));
			assertThrows(IllegalArgumentException.class, () -> ca.interpret(new CommandAndContinuation(-1, "r1st", null)));
		} finally {
			ca.shutdown();
		}
	}

	@Test
	public void everyAcceptedCommandIsAnswered() throws Exception {
		// This rule fails on an empty cell.
		WordCAMTM ca = new WordCAMTM((matrix, x, y) -> matrix[x][y].letter == ' ' ? null : matrix[x][y], 3, 3, 1, null);
		try {
			// Leading and trailing spaces are accepted here.
			assertEquals("generation 1\nabc\n...\n...", run(ca, " a0,0,a,abc ").toString());
			// The run reaches empty cells; the rule's failure comes back as IllegalStateException
			// trouble instead of leaving the caller waiting.
			assertInstanceOf(IllegalStateException.class, answer(ca, "r1st").trouble);
			// A count beyond int range is accepted, then answered with NumberFormatException
			// trouble.
			assertInstanceOf(NumberFormatException.class, answer(ca, "r99999999999st").trouble);
		} finally {
			ca.shutdown();
		}
	}

	@Test
	public void networkClientGetsStatesAndErrors() throws Exception {
		WordCAMTM ca = start(5, 3, 1);
		WordCAMTM other = start(5, 3, 1);
		try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), ca.getPort())) {
			// Two CAs started alike still listen on different ports.
			assertNotEquals(ca.getPort(), other.getPort());
			sock.setSoTimeout(20000);
			SenderRecver channel = new SenderRecver(sock);
			channel.send(SenderRecver.objToZippedByteArray("a0,2,a,hi"));
			WordCAState state = (WordCAState)SenderRecver.zippedByteArrayToObject(channel.recv());
			assertEquals("generation 1\n.....\n.....\nhi...", state.toString());
			channel.send(SenderRecver.objToZippedByteArray("bogus"));
			// An error reply arrives as a String object, not a WordCAState.
			assertEquals("ERROR, Invalid command string: bogus", SenderRecver.zippedByteArrayToObject(channel.recv()));
			// Only the protocol's classes are deserialized.
			assertThrows(InvalidClassException.class,
					() -> SenderRecver.zippedByteArrayToObject(SenderRecver.objToZippedByteArray(new ArrayList<String>())));
		} finally {
			ca.shutdown();
			other.shutdown();
		}
	}

	// A transition function that takes its arguments.
	public static class ArgsTF extends TFTest1 {
		final String[] args;
		public ArgsTF() { this.args = null; }
		/**
		 * With an array argument, assertEquals compares by identity, so the test proves
		 * loadCAandStart passes this very array to this constructor.
		 */
		public ArgsTF(String[] args) { this.args = args; }
	}

	@Test
	public void loadCAandStartFindsTheTransitionFunction() throws Exception {
		assertInstanceOf(TFTest1.class, WordCAMTM.loadCAandStart(WordCAMTM.defaultTfunc, null));
		String[] args = { "x" };
		assertEquals(args, ((ArgsTF)WordCAMTM.loadCAandStart(ArgsTF.class.getName(), args)).args);
		assertThrows(ClassNotFoundException.class, () -> WordCAMTM.loadCAandStart("mitanix.NoSuchRule", null));
		// String does not implement TransitionFunction, so the cast fails.
		assertThrows(ClassCastException.class, () -> WordCAMTM.loadCAandStart("java.lang.String", null));
	}

}
