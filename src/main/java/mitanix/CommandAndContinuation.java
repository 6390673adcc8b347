package mitanix;

import java.util.concurrent.BlockingQueue;

import net.jcip.annotations.Immutable;

/*
 * CommandAndContinuation: a command string, the queue that receives
 *    its outcome, and, once done, the result or the trouble met.
 *
 *    Ordered by deadline, earliest first: a generation number for
 *    runs counted in states, a time in milliseconds for timed runs.
 *
 */
@Immutable
public final class CommandAndContinuation implements Comparable<CommandAndContinuation> {

	public final String cmd;
	public final BlockingQueue<CommandAndContinuation> resultQueue;
	public final WordCAState result;
	public final Throwable trouble;   // null when nothing failed.
	public final long deadline;

	public CommandAndContinuation(long deadline,
	                              String cmd,
	                              BlockingQueue<CommandAndContinuation> resultQueue) {

		this.cmd = cmd;
		this.resultQueue = resultQueue;
		this.result = null;
		this.trouble = null;
		this.deadline = deadline;
	}

	// The earlier command, with a result and a new deadline.
	public CommandAndContinuation(CommandAndContinuation earlier,
	                              WordCAState result,
	                              long deadline) {

		this.cmd = earlier.cmd;
		this.resultQueue = earlier.resultQueue;
		this.result = result;
		this.trouble = earlier.trouble;
		this.deadline = deadline;
	}

	// The earlier command, failed with the trouble met.
	public CommandAndContinuation(CommandAndContinuation earlier,
	                              Throwable trouble) {

		this.cmd = earlier.cmd;
		this.resultQueue = earlier.resultQueue;
		this.result = null;
		this.trouble = trouble;
		this.deadline = earlier.deadline;
	}

	@Override
	public int compareTo(CommandAndContinuation other) {

		return Long.compare(this.deadline, other.deadline);
	}

}
