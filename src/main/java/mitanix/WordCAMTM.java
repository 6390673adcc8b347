package mitanix;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class WordCAMTM {

	static private final int TCP_TRY_PORT = 50000;
	
	private final Server serverObject;
	private final Thread serverThread;

	public static final String addCommandRegularExpression = "a\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(a|d|/|\\\\)\\s*,(.+)$";

	// Summary of Architecture:
	//
	//     OO-style interface in front of a Server object.
	//     User-visible methods hand commands to the Server, and the
	// 		user creates a CommandAndContinuation whose result queue
	//		receives the result.
	//	   A timer object flags timed runs as expired.
	//
	//     Server thread is internal and takes work from a queue.
	//        A StateRunner thread serves as master,
	//        farming columns to StateWorker objects through
	// 		  one work queue and one results queue per worker.
	//        A CyclicBarrier starts all workers together.


	/*
	 * Constructor: called by the client with the transition
	 *    function, the CA dimensions, the worker thread count
	 *    and the transition function arguments.
	 *
	 * Creates and starts the Server thread.
	 *
	 */
	public WordCAMTM(TransitionFunction tf, 
			         int width, 
			         int height,
			         int threadcount,
			         String[] tfargs)
		throws IOException   {

		this.serverObject = new Server(tf, width, height, threadcount, tfargs);
		this.serverThread = new Thread(this.serverObject, "Server");
		this.serverThread.setDaemon(false);
		this.serverThread.start();

	}


	//  Shutdown: direct to the Server for a clean shutdown.
	public void shutdown() {
		
		this.serverObject.shutdown();
		this.serverThread.interrupt();
	}


	/*
	 * interpret: enqueues a command for interpretation.
	 *   The result is delivered to the continuation's result queue.
	 *
	 *   Command is validated.  Throws exception if 
	 *   the command is invalid, and
	 *   the command is not put into the queue.
	 *
	 */
	public void interpret(CommandAndContinuation continuation) 
		throws IllegalArgumentException {

		this.serverObject.interpret(continuation);

	}


	/* 
	 * getIPaddress: network information accessor, 
	 *    tells a hostname sufficient to connect to
	 *    this object over the network.
	 *
	 * Forwards to the serverObject object.
	 *
	 */
	public String getIPaddress() {

		return this.serverObject.getIPaddress();

	}

	/*
	 * getPort: network information accessor,
	 *    tells a port number sufficient to connect to
	 *    this object over the network.
	 *
	 * Forwards to the serverObject object.
	 *
	 */
	public int getPort()  {
	
		return this.serverObject.getPort();	

	}

	

	/*
	 * Server, services the queue of commands and hands each result
	 * back through the command's result queue.  Generations are
	 * computed by the StateRunner and its StateWorkers.
	 */
	@ThreadSafe
	private static class Server implements Runnable {
		
		//  The most recent generation is kept here.
		@GuardedBy("resultsQueues")
		private volatile WordCAState mostRecentGeneration = null;
		
		// This is just a queue to read commands from.
		private final BlockingQueue<CommandAndContinuation> commandQueue =
			new SynchronousQueue<CommandAndContinuation>();



		//
		// work queues
		//
		private final Timer CArunTimer = new Timer("CArunTimer", true);
		@GuardedBy("CArunTimer") private volatile boolean timedout = false;
		private static final int waitflag = -1;
		
		private final CyclicBarrier workBarrier;  // trips every time work can start.

		private final CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>> workQueues;
		private final CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>> resultsQueues;

		/* protocol on a work queue is
		 *    send N columns, then N times get
		 *        one result column back.
		 */

		//
		// fields for the transition function.
		//

		// constructor fields.
		private final TransitionFunction tf;
		private final int width;
		private final int height;
		private final int threadcount;
		private final String[] tfargs;

		// fields for the TCP/IP server handling network commands.
		private final WordCAServer tcpipServer;
		private final Thread tcpipThread;

		//
		//   Controls for the StateRunner
		//

		// user process coordination...when 'a' or 'r' is issued, the workLock must
		//   be engaged and the state runner paused.
		@GuardedBy("workLock")  private volatile long nextGeneration = waitflag;
		private final ReentrantLock workLock = new ReentrantLock();
		private final Condition workCondition = workLock.newCondition();
		@GuardedBy("workLock") private volatile boolean pauseRunner = true;
		@GuardedBy("workLock") private volatile boolean runnerIsPaused = false;
		@GuardedBy("workLock") private final PriorityBlockingQueue<CommandAndContinuation> runStates =
			new PriorityBlockingQueue<CommandAndContinuation>();
		@GuardedBy("workLock") private final PriorityBlockingQueue<CommandAndContinuation> runTimes =
			new PriorityBlockingQueue<CommandAndContinuation>();


		private final StateRunner stateRunner;
		private final Thread stateRunnerThread;
		private volatile boolean isShutdown = false;

		//  workerThreads is kept so that, on shutdown,
		//    we can make the StateWorker objects stop on their own and
		//    interrupt their threads.  Thread.interrupt() alone doesn't
		//    stop a while(!isShutdown) loop.
		private final ConcurrentHashMap<StateWorker,Thread> workerThreads =
			 new ConcurrentHashMap<StateWorker,Thread>();


		//  A helper class which reads a Socket and enqueues all work
		//      into the commandQueue,
		//  It handles the syntax errors from a network user and other
		//      remote-specific issues.
		private final CnxnHandler cnxnHandler; 

		private Server(TransitionFunction tf,
		               int width,
		               int height,
		               int threadcount,
		               String[] tfargs)
			throws IOException  {

			this.tf = tf;
			this.width = width;
			this.height = height;
			this.threadcount = threadcount;
			this.tfargs = tfargs;

			// Create the mutable state and start the helper threads.
			this.mostRecentGeneration = new WordCAState(new LetterAtom[width][height],0);
			this.workBarrier = new CyclicBarrier(threadcount + 1);

			this.workQueues = new CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>>();
			this.resultsQueues = new CopyOnWriteArrayList<ConcurrentLinkedQueue<StateWorkItem>>();

			this.cnxnHandler = new CnxnHandler();
			this.tcpipServer = new WordCAServer(this.cnxnHandler,TCP_TRY_PORT);
			this.tcpipThread = new Thread(this.tcpipServer,"TCPServer");
			this.tcpipThread.setDaemon(false);
			this.tcpipThread.start();


			this.stateRunner = new StateRunner();
			this.stateRunnerThread = new Thread(this.stateRunner, "StateRunner");
			this.stateRunnerThread.setDaemon(false);
			this.stateRunnerThread.start();


		}

		//  Shutdown: Stop the spawned threads, prevent any more calls
		//    from being successful.
		private void shutdown() {

			this.isShutdown = true;  // set this FIRST in case a shutdown-interruption happens.
			this.cnxnHandler.shutdown();

			this.tcpipServer.shutdown();

			this.stateRunner.shutdown();

			// Stop the helpers.
			this.tcpipThread.interrupt();
			this.stateRunnerThread.interrupt();
			// must stop the worker threads nicely, interrupt()
			// doesn't stop these guys in general.
			for (StateWorker w : this.workerThreads.keySet())
				w.shutdown();
			// interrupt() the ones blocked on the
			//      cyclicBarrier just to be sure.
			for (Thread t : this.workerThreads.values())
				t.interrupt();
		}


		/* 
		 * getIPaddress: network information accessor, 
		 *    tells a hostname sufficient to connect to
		 *    this object over the network.
		 *
		 * Forwards to the tcpipServer object.
		 * 
		 */
		private String getIPaddress() {

			return this.tcpipServer.getIPaddress();

		}



		/* 
		 * getPort: network information accessor, tells a port number
		 *    sufficient to connect to this object over the network.
		 *
		 * Finds the port provided by the tcpipServer object.
		 *
		 */
		private int getPort()  {

			return this.tcpipServer.getPort();

		}


		@Override
		/*
		 *  Launches the worker threads, then loops taking commands
		 *    from the commandQueue and dispatching them.
		 *
		 */
		public void run() {

			for (int threadindex = 0; threadindex < this.threadcount; threadindex++) {
				ConcurrentLinkedQueue<StateWorkItem> workQueue = new ConcurrentLinkedQueue<StateWorkItem>();
				ConcurrentLinkedQueue<StateWorkItem> resultsQueue = new ConcurrentLinkedQueue<StateWorkItem>();

				this.workQueues.add(workQueue);
				this.resultsQueues.add(resultsQueue);

				StateWorker r = new StateWorker(this.tf, this.workBarrier, workQueue, resultsQueue);
				Thread t = new Thread(r,"StateWorker" + threadindex);
				//  Save the thread for shutdown (see comment above where object
				//      is created).
				this.workerThreads.put(r, t);
				t.setDaemon(false);  // make sure we get a clean shutdown.
				t.start();
			}

			while (!this.isShutdown) {
				CommandAndContinuation cmd = null;
				try {

					// block until I really do have the command.
					while (cmd == null) {
						try {   
							cmd = this.commandQueue.take();
						}  catch (InterruptedException e) {
							if (this.isShutdown)
								return;
							System.err.println("Unexpected InterruptedException to server ignored.");
						}
					}

					//
					// Try to match command in the WordCAMTM;
					//

					Matcher m;

					// Add String
					m = WordCAMTM.addCommandPattern.matcher(cmd.cmd.trim());  // trimmed, as canInterpret checks it.
					if (m.matches()) {
						this.helpAddString(cmd,
								Integer.parseInt(m.group(1)),  // x
								Integer.parseInt(m.group(2)),  // y
								m.group(3).charAt(0),   // direction
								m.group(4));          // String
						continue;
					} else {   //  the way the regexp is constructed, 'a' command matches, or 'r' matches.
						m = WordCAMTM.runCommandPattern.matcher(cmd.cmd.trim());
						if (m.matches()) {
							this.helpRunCA(cmd,
									Integer.parseInt(m.group(1)),
									m.group(2).substring(0, 2));
							continue;
						}
					}
				} catch (Exception e) {
					if (this.isShutdown)
						return;
					e.printStackTrace();
					System.err.println("UNEXPECTED ERROR in server thread: type: " + e.getClass().getName() + ", message: " + e.getMessage());
					if (cmd != null)  // e.g. a number too large for an int: the caller still gets an answer.
						this.helpEnqueueClientResult(new CommandAndContinuation(cmd, e), cmd.resultQueue);
				}
				
			}

		}

		/*
		 *  interpret:  Must parse each command before going anywhere!  
		 * If malformed or bad syntax, we do NOT add to the queue!
		 *     throw IllegalArgumentException with an appropriate message.
		 *
		 */
		private void interpret(CommandAndContinuation continuation) 
			throws IllegalArgumentException {

			IllegalArgumentException th = null;

			if (continuation == null || continuation.cmd == null)  {

				th = new IllegalArgumentException("ERROR, Invalid null CA command."); 

			} else if (!WordCAMTM.canInterpret(continuation.cmd)) {
				
				th = new IllegalArgumentException("ERROR, Invalid CA command: '" + continuation.cmd + "'");
			 
			} else if (continuation.resultQueue == null) {
			
				th = new IllegalArgumentException("ERROR, CA command: '" + continuation.cmd + "'" +
					    " is missing a result queue.");
			}

			if (th != null) {

				throw th;

			} else {

				this.helpInterpret(continuation);

			}

		}

		/*
		 * helpInterpret: given that command is valid, puts the command
		 * 	  in the commandQueue, blocking until the server takes it.
		 *
		 */
		private void helpInterpret(CommandAndContinuation continuation) {
			CommandAndContinuation cmd = continuation;

			// Put command into the commandQueue if we can.
			while (cmd != null) {
				try {
					this.commandQueue.put(cmd);
					cmd = null;   // end the loop only _after_ insertion succeeds.
				}  catch (InterruptedException e) {
					if (this.isShutdown)
						return;
					System.err.println("Unexpected InterruptedException to server ignored.");
				} 
			}


		}

		/*
		 * helpAddString:  Must pause the state-runner thread, write the string
		 * 	into a copy of the most recent generation, and then release the runner.
		 *
		 */
		private void helpAddString(CommandAndContinuation continuation,
			                   int x,
			                   int y,
			                   char dir,
			                   String str) {
			CommandAndContinuation outcome = null;

			try {
				this.workLock.lockInterruptibly();
				try {
					// tell stateRunner() that it must pause, and wait on workCondition.
					// After it tells us that it is paused by signaling the workCondition,
					//   we will run and then unpause.
					this.pauseRunner = true;
					this.runnerIsPaused = false;
					this.workCondition.signalAll();
					while (!this.runnerIsPaused)
						this.workCondition.await(); // releases the workLock while waiting.


					LetterAtom[][] matrix = this.mostRecentGeneration.clone2DArray();
					long generationid = this.mostRecentGeneration.generation + 1;

					int tmpx = x % matrix.length;
					int tmpy = y % matrix[0].length;
					int deltax = 1;
					int deltay = 0;
					if (dir == 'd') {
						deltax = 0;
						deltay = 1;
					} else if (dir == '/')  {
						deltax = 1;
						deltay = -1;
					} else if (dir == '\\')  {
						deltax = 1;
						deltay = 1;
					}

					for (int strindex = 0; strindex < str.length(); strindex++) {
						char ch = str.charAt(strindex);

						matrix[tmpx][tmpy] = new LetterAtom(ch,-1,false,false,0,0,0);

						// wrap around the edges of the matrix.
						tmpx = (tmpx + deltax + matrix.length) % matrix.length;
						tmpy = (tmpy + deltay + matrix[0].length) % matrix[0].length;

					}

					this.mostRecentGeneration = new WordCAState(matrix,generationid);
					outcome = new CommandAndContinuation(continuation, this.mostRecentGeneration, generationid);


				} finally {
					this.pauseRunner = false;
					this.runnerIsPaused = false;
					this.workCondition.signalAll();
					this.workLock.unlock();

					if (outcome != null) {
						this.helpEnqueueClientResult(outcome, continuation.resultQueue);
					}
				}

			} catch (InterruptedException e) {

				if (this.isShutdown)
					return;
				System.err.println("Unexpected InterruptedException to server.");
				 
			}


		}

		/*
		 * helpRunCA:  Pauses the state runner and queues a run request,
		 *    either for a number of states or for a time in seconds or milliseconds.
		 *
		 */
		private void helpRunCA(CommandAndContinuation continuation,
			                   int howlong,
			                   String suffix) {
			try {
				this.workLock.lockInterruptibly();
				try {
					// tell stateRunner() that it must pause, and wait on workCondition.
					// After it tells us that it is paused by signaling the workCondition,
					//   we will run and then unpause.
					this.pauseRunner = true;
					this.runnerIsPaused = false;
					this.workCondition.signalAll();
					while (!this.runnerIsPaused)
						this.workCondition.await(); // releases the workLock while waiting.

					if ("st".equals(suffix)) {
						CommandAndContinuation runRequest = new CommandAndContinuation(continuation,
								continuation.result,
								this.mostRecentGeneration.generation + howlong);
						this.runStates.add(runRequest);
						this.nextGeneration = this.runStates.peek().deadline;
					}  else {
						long delaymillis = howlong * ("se".equals(suffix) ? 1000L : 1L);
						CommandAndContinuation runRequest = new CommandAndContinuation(continuation,
								continuation.result,
								System.currentTimeMillis() + delaymillis);
						this.runTimes.add(runRequest);
						// The timer only raises the timedout flag; the StateRunner
						//	reports the expired timed runs.
						synchronized(this.CArunTimer) {
							this.CArunTimer.schedule(
									new TimerTask() {
										@Override
										public void run() {
											Server.this.timedout = true;
										}
									},
									delaymillis);
						}

					}
				} finally {
					this.pauseRunner = false;
					this.runnerIsPaused = false;
					this.workCondition.signalAll();
					this.workLock.unlock();
				}
			} catch (InterruptedException e) {

				if (this.isShutdown)
					return;
				System.err.println("Unexpected InterruptedException to server.");
				 
			}

		}



		/*
		 * StateRunner:  Computes generations while run requests are pending,
		 *     and reports finished run requests to their result queues.
		 *
		 */
		private class StateRunner implements Runnable {

			private volatile boolean isShutdown = false;

			@Override
			public void run() {
			
				// We start with the most recent generation.
				// This CA never changes dimensions!
			
				LetterAtom[][] state = Server.this.mostRecentGeneration.clone2DArray();
				long stateid = Server.this.mostRecentGeneration.generation;  // has been copied.
				LetterAtom[][] tmpstate = new LetterAtom[state.length][];  // only references come from the last array.
				boolean skipfirstwork = true;
			
				while (!this.isShutdown) {
					
					try {
						// Wait under the workLock while paused or while there is nothing to run.
						if (Server.this.pauseRunner || Server.this.runStates.size() == 0 && Server.this.runTimes.size() == 0) {
							Server.this.workLock.lockInterruptibly();
							try {
								Server.this.mostRecentGeneration = new WordCAState(state, stateid);
								while ((Server.this.pauseRunner || Server.this.runStates.size() == 0 && Server.this.runTimes.size() == 0)) {
									if (Server.this.pauseRunner) {
										Server.this.runnerIsPaused = true;
										Server.this.workCondition.signalAll();
									}
									Server.this.workCondition.await();
								}

								state = Server.this.mostRecentGeneration.clone2DArray();
								stateid = Server.this.mostRecentGeneration.generation;
								tmpstate = new LetterAtom[state.length][];

							} finally {
								Server.this.workLock.unlock();
							}
							
						}
						
						// Is anything at all ready?
						
						if (Server.this.timedout || (stateid >= Server.this.nextGeneration)) {
							
							CommandAndContinuation next = null;
							Server.this.mostRecentGeneration = new WordCAState(state, stateid);

							while (Server.this.timedout) {
								Server.this.timedout = false;
								long sysnow = System.currentTimeMillis() + 
									10;  // 10 milliseconds of slack for the timer.
								for (CommandAndContinuation earlycmd = Server.this.runTimes.peek();
									 earlycmd != null && earlycmd.deadline <= sysnow;
									 earlycmd = Server.this.runTimes.peek()) {
									CommandAndContinuation nextearlycmd = Server.this.runTimes.poll();
									// report now at generation stateid
									nextearlycmd = new CommandAndContinuation(nextearlycmd,
											Server.this.mostRecentGeneration,
											stateid);
									Server.this.helpEnqueueClientResult(nextearlycmd, nextearlycmd.resultQueue);
								}
							}
							
							// Report the state-count runs whose deadline is reached.
							for (CommandAndContinuation earlycmd = Server.this.runStates.peek();
									 earlycmd != null && earlycmd.deadline <= stateid;
									 earlycmd = Server.this.runStates.peek()) {
							
									CommandAndContinuation nextearlycmd = Server.this.runStates.poll();
									// report now at generation stateid
									nextearlycmd = new CommandAndContinuation(nextearlycmd,
											Server.this.mostRecentGeneration,
											stateid);
									Server.this.helpEnqueueClientResult(nextearlycmd, nextearlycmd.resultQueue);
							}
							
							next = Server.this.runStates.peek();
							if (next != null) {
								Server.this.nextGeneration = next.deadline;
							}  else if (Server.this.runTimes.size() == 0) {
								// If both queues are empty, release the workers
								// with no-op work items.

								if (!skipfirstwork) {
									skipfirstwork = true;
									StateWorkItem noopwork = new StateWorkItem(waitflag,null, null);
									for (int index = 0; index < Server.this.threadcount; index++)
										Server.this.workQueues.get(index).add(noopwork);
								}

								continue;  // nothing to do, we requested no-ops.
							}
							
						}
						// end of run checks.
						//  Now we throw stuff on the queue.


						if (skipfirstwork) {

							skipfirstwork = false;
							Server.this.workBarrier.await();  // all threads go at once
						}
						
						// Build the next generation, one column per work item.

						for (int column = 0; column < state.length; column++) {
							int workerQueueToUse = column % Server.this.threadcount;

							Server.this.workQueues.get(workerQueueToUse).add(
									new StateWorkItem(column, state, null));

						}

						for (int column = 0; column < state.length; column++) {

							int workerQueueToUse = column % Server.this.threadcount;
							StateWorkItem stw = null;
							// spin until the worker has produced its result.
							while (stw == null)  {
								if (this.isShutdown)  // the workers stop on shutdown, too.
									return;
								stw = Server.this.resultsQueues.get(workerQueueToUse).poll();
							}

							tmpstate[stw.x] = stw.unstableColumn;

						}

						// A null column is a failed transition: the pending runs end with
						//    that trouble, and the workers go back to the barrier.
						if (Arrays.asList(tmpstate).contains(null)) {
							Exception trouble = new IllegalStateException("transition function failed on generation " + (stateid + 1));
							CommandAndContinuation failed;
							while ((failed = Server.this.runStates.poll()) != null || (failed = Server.this.runTimes.poll()) != null)
								Server.this.helpEnqueueClientResult(new CommandAndContinuation(failed, trouble), failed.resultQueue);
							skipfirstwork = true;
							StateWorkItem noopwork = new StateWorkItem(waitflag, null, null);
							for (int index = 0; index < Server.this.threadcount; index++)
								Server.this.workQueues.get(index).add(noopwork);
							continue;
						}

						state = tmpstate;
						tmpstate = new LetterAtom[state.length][state[0].length];
						stateid++;

					} catch (InterruptedException e) {
						if (this.isShutdown)
							return;
						System.err.println("INTERNAL ERROR, StateRunner INT");
					} catch (BrokenBarrierException e) {
						if (this.isShutdown)
							return;
						e.printStackTrace();
						System.err.println("INTERNAL ERROR: StateRunner BrokenBarrierException: " + e.getMessage());
					} catch (Exception e) {
						if (this.isShutdown)
							return;
						System.err.println("INTERNAL ERROR, StateRunner: " + e.getClass().getName() + ": " + e.getMessage());
					}

				}

			}
			
			private void shutdown() {
				this.isShutdown = true;
			}
		}



		/* This method will block until the continuation is
		   picked up, but that's cool.

		   The queue is awfully likely to be a SynchronousQueue.
		   */
		private void helpEnqueueClientResult(CommandAndContinuation continuation,
			                                 BlockingQueue<CommandAndContinuation> resultQueue) {

			CommandAndContinuation outcome = continuation;

			while (outcome != null) {
				try {
					resultQueue.put(outcome);
					outcome = null;  // exit the loop
				}  catch (InterruptedException e) {
					if (this.isShutdown)
						return;
					System.err.println("Unexpected InterruptedException to server ignored.");
				} 
			}

		}


		/*
		 * StateWorkItem:  One column of work: the column index, the current
		 *     matrix, and (in a result) the computed column.
		 *     An index of waitflag is a no-op that sends the worker back to the barrier.
		 *
		 */

		@Immutable
		private static class StateWorkItem {

			private final int x;
			private final LetterAtom[][] stableMatrix;
			private final LetterAtom[] unstableColumn;  // the newly computed column, null in a request or a failed result.





			// Construct an immutable work item.
			private StateWorkItem(int x, LetterAtom[][] matrix, LetterAtom[] column) {

				this.x = x;
				this.stableMatrix = matrix;
				this.unstableColumn = column;
			}


		}


		/*
		 * StateWorker:  Waits at the barrier, then computes columns from its
		 *     work queue until it receives a no-op item.
		 *
		 */

		@ThreadSafe
		private static class StateWorker implements Runnable {

			private final TransitionFunction tf;
			private final CyclicBarrier workBarrier;  // trips every time work can start.
			private final ConcurrentLinkedQueue<StateWorkItem> workQueue;
			private final ConcurrentLinkedQueue<StateWorkItem> resultsQueue;
			private volatile boolean isShutdown = false;

			private StateWorker(TransitionFunction tf, 
					CyclicBarrier workBarrier,
					ConcurrentLinkedQueue<StateWorkItem> workQueue,
						ConcurrentLinkedQueue<StateWorkItem> resultsQueue) {
				this.tf = tf;
				this.workBarrier = workBarrier;
				this.workQueue = workQueue;
				this.resultsQueue = resultsQueue;
			}
			private void shutdown() {
				this.isShutdown = true;
			}

			@Override
			public void run() {

				//  Each work item is one column for this thread; the workBarrier
				//    starts all workers together.
				while (!this.isShutdown) {
					try {

						this.workBarrier.await();

						boolean jobdone = false;
						while (!jobdone) {

							StateWorkItem stw = null;
							while  (stw == null) {
								if (this.isShutdown)
									return;
								stw = this.workQueue.poll();
							}

							if (stw.x == waitflag) {
								jobdone = true;
								continue;
							}

							int x = stw.x;

							LetterAtom[][] matrix = stw.stableMatrix;
							LetterAtom[] tmpvalues = new LetterAtom[matrix[0].length];

							try {
								for (int y = 0; y < matrix[0].length; y++) {
									tmpvalues[y] = this.tf.transition(matrix, x, y);
								}
							} catch (RuntimeException e) {
								tmpvalues = null;  // still sent, so the StateRunner is not left waiting.
								System.err.println("ERROR: transition function on column " + x + ": " + e.getClass().getName() + ": " + e.getMessage());
							}

							StateWorkItem tmpstw = new StateWorkItem(x, matrix, tmpvalues);
							this.resultsQueue.add(tmpstw);
						}


					} catch (InterruptedException e) {
						if (this.isShutdown)
							return;
						System.err.println("Unexpected InterruptedException to worker ignored.");
					} catch (BrokenBarrierException e) {
						if (this.isShutdown)
							return;
						e.printStackTrace();
						System.err.println("INTERNAL ERROR: worker BrokenBarrierException: " + e.getMessage());
					} catch (Exception e) {
						if (this.isShutdown)
							return;
						e.printStackTrace();
						System.err.println("INTERNAL ERROR: worker " + e.getClass().getName() + ": " + e.getMessage());
					}

				}

			}

		}


		//  Handles commandQueue insertions from the network
		//     via the connections owned by the WordCAServer
		//     object.
		//
		// Multiple clients can be handled, each CnxnHelper
		// 	  dies with its client.
		@ThreadSafe
		private class CnxnHandler implements ConnectionHandler {
			private final ConcurrentHashMap<CnxnHelper,Thread> activeHelpers =
				new ConcurrentHashMap<CnxnHelper,Thread>();
			// used to sequentially name the CnxnHelpers.
			private final AtomicInteger helperNumber = new AtomicInteger(0);

			@Override
			public void accept(Socket sock) {
				CnxnHelper inputhelper = this.new CnxnHelper(sock);
				Thread inputthread = new Thread(inputhelper,
						"CnxnHelper" + this.helperNumber.getAndIncrement());
				this.activeHelpers.put(inputhelper, inputthread);
				inputthread.setDaemon(false);
				inputthread.start();
			}

			private void shutdown() {
				for (CnxnHelper helper : this.activeHelpers.keySet())
					helper.shutdown();
				for (Thread t : this.activeHelpers.values())
					t.interrupt();
			}

			@ThreadSafe
			private class CnxnHelper implements Runnable {
				private final Socket sock;
				private final BlockingQueue<CommandAndContinuation> resultQueue =
					new SynchronousQueue<CommandAndContinuation>();
				private volatile boolean isShutdown = false;

				private CnxnHelper(Socket sock) {
					this.sock = sock;
				}

				@Override
				public void run() {

					try {
						SenderRecver snd = new SenderRecver(this.sock);

						while (!this.isShutdown) {

							String commandstring = 
									(String)SenderRecver.zippedByteArrayToObject(snd.recv());
							commandstring = commandstring.trim();

							byte[] toclient = null;
							String error = null;  // complain about invalid commands to the client

							if (!WordCAMTM.canInterpret(commandstring)) {
								toclient = SenderRecver.objToZippedByteArray("ERROR, Invalid command string: " + commandstring);
							} else {

								CommandAndContinuation fromWork = null;
								CommandAndContinuation continuation =
									new CommandAndContinuation(-1,
											commandstring,
											this.resultQueue);
								Server.this.interpret(continuation);
						
						        // OK, to get from here, we must have the continuation fetched, whether
						        //   it represents good news or bad news.
								while (fromWork == null) {
									fromWork = this.resultQueue.take();
								}

								if (fromWork.result != null) {
									toclient = SenderRecver.objToZippedByteArray(fromWork.result);
								} else if (fromWork.trouble != null) { // notify failed command.
									toclient = SenderRecver.objToZippedByteArray("CA Exception to command '" + commandstring + "': " + fromWork.trouble.getClass() + ": " + fromWork.trouble.getMessage());
								} else {
									error = "ERROR, networked command without result or error: " + commandstring;
									System.err.println(error);
									System.err.flush();
									toclient = SenderRecver.objToZippedByteArray(error);
								}

							}
							snd.send(toclient);

						}

					} catch (SocketException e) {
						if (this.isShutdown)
							return;
						System.err.println("Socket to client closing on SocketException: " + e.getMessage());
					} catch (EOFException e) {
						if (this.isShutdown)
							return;
						System.err.println("Socket to client closing on EOFException: " + e.getMessage());
					} catch (IOException e) {
						if (this.isShutdown)
							return;
						System.err.println("Socket to client closing on IOException: " + e.getMessage());
					} catch (Exception e) {
						if (this.isShutdown) 
							return;
						System.err.println("Socket to client closing on Exception: " + e.getClass().getName() + ": " + e.getMessage());
					} finally {
						System.err.flush();
						try {
							this.sock.close();
						} catch (IOException e) {
						}
					}

				}
				private void shutdown() {
					this.isShutdown = true;
					try {
						this.sock.close();  // will force the disable of the blocking IO in the above thread.
					}  catch (Exception e) {
						System.err.println("DEBUG CnxnHelper close error: " + e.getClass().getName() + ": " + e.getMessage());
					}

				}
			}
		}
	}
	// end static class Server.


	public static final Pattern addCommandPattern =
		Pattern.compile(addCommandRegularExpression);


	public static final String runCommandRegularExpression =
		"r\\s*(\\d+)\\s*((se(cs?)?)|(ms(ecs?)?)|(st(ates)?))";
	public static final Pattern runCommandPattern =
		Pattern.compile(runCommandRegularExpression);


	public static final String allCommandsRegularExpression =
		"(" + WordCAMTM.addCommandRegularExpression + ")|(" +
			  WordCAMTM.runCommandRegularExpression + ")";
	public static final Pattern allCommandsSyntax =
		Pattern.compile(allCommandsRegularExpression);

	// Checks whether the trimmed string is a valid 'a' or 'r' command.
	public static boolean canInterpret(String str) {
		return WordCAMTM.allCommandsSyntax.matcher(str.trim()).matches();
	}

	/****************************************************
	 * main(): Run command-line version of the program.
	 *Run as "java mitanix.WordCAMTM TRANSITIONFUNCTIONPATH WIDTH HEIGHT THREADS [TFUNCSTRINGARGS]"
	 *  Where "TRANSITIONFUNCTIONPATH" is the qualified name of the
	 *    class providing the transition function;
	 *  WIDTH and HEIGHT set the dimensions of the CA
	 *  THREADS is a count of the number of worker threads.
	 *  Any argument given as "-" keeps its default.
	 *     Defaults are: mitanix.TFTest1, 80, 24, 1
	 *     if not specified.
	 *
	 *****************************************************/


	public static final String defaultTfunc = "mitanix.TFTest1";
	public static final int defaultCAwidth = 80;
	public static final int defaultCAheight = 24;
	public static final int defaultThreads = 1;


	public static final String usage = "USAGE: java mitanix.WordCAMTM TRANSITIONFUNCTIONPATH WIDTH HEIGHT THREADS [TFUNCSTRINGARGS]";
	private static final AtomicBoolean isstarted = new AtomicBoolean(false);

	public static final String WORDCA_NET_DEBUG = "WORDCA_NET_DEBUG";
	
	public static void main(final String[] args) {


		int exitflag = 0; // not a crash


		if (WordCAMTM.isstarted.getAndSet(true)) {
			throw new IllegalArgumentException("ERROR, main() entered by concurrent threads!");
		}

		String tfname = WordCAMTM.defaultTfunc;
		int width = WordCAMTM.defaultCAwidth;
		int height = WordCAMTM.defaultCAheight;
		int threadcount = WordCAMTM.defaultThreads;
		String[] tfstr = null;

		if ((args.length > 0) && !args[0].equals("-")) {
			tfname = args[0];
		}


		WordCAMTM wcamtm = null;
		Socket sock = null;  // For testing only.
		final BlockingQueue<CommandAndContinuation> replyQueue = new SynchronousQueue<CommandAndContinuation>();
		try {
			if ((args.length > 1) && !args[1].equals("-")) {
				width = Integer.parseInt(args[1]);
			}
			if ((args.length > 2) && !args[2].equals("-")) {
				height = Integer.parseInt(args[2]);
			}
			if ((args.length > 3) && !args[3].equals("-")) {
				threadcount = Integer.parseInt(args[3]);
			}

			// Range checking: minimum width,height is 3,3 and at least one thread.
			if ((width < 3) || (height < 3) || (threadcount < 1)) {
				throw new NumberFormatException("ERROR, minimum width,height of 3,3: threadcount >= 1 for a CA: " + width + "," + height + ": " + threadcount);
			}

			// Remaining arguments go to the transition function.
			if (args.length > 4) {
				tfstr = new String[args.length - 4];
				for (int i = 0; i < tfstr.length; i++)
					tfstr[i] = args[i+4];
			}
			
			// Loads the transition function with the arguments in the string array.
			TransitionFunction tf = WordCAMTM.loadCAandStart(tfname, tfstr);

			System.out.println("\tTransition function class = " + tf.getClass().getName());
			System.out.println("\twidth,height = " + width + "," + height);
			System.err.println("\tTransition function class = " + tf.getClass().getName());
			System.err.println("\twidth,height = " + width + "," + height);
			System.err.println("\tthreadcount = " + threadcount + 
				               " from " + Runtime.getRuntime().availableProcessors() + 
				               " hardware contexts.");

			System.out.println("LOADED OK: " + tf.getClass().getName());

			wcamtm = new WordCAMTM(tf, width, height, threadcount, tfstr);


			Scanner in1 = new Scanner(System.in);
			String prompt = "aX,Y,(a|d|/|\\),TEXT or rI(se[c[s]]|ms[ec[s]]st[ates]): ";
			System.out.print(prompt);

			// If WORDCA_NET_DEBUG is set, its value is a command that is also
			//    sent over a client socket to this server for testing.
			String ipaddress = wcamtm.getIPaddress();
			int port = wcamtm.getPort();
			String command = System.getenv(WordCAMTM.WORDCA_NET_DEBUG);
			SenderRecver recver = null;
 
			//
			// DEBUG TCP connection
			//

			if ((command != null) &&
					(ipaddress != null) &&
					(port > -1)) {

				try {

					command = command.trim(); 
					sock = new Socket(InetAddress.getByName(ipaddress),port);
					recver = new SenderRecver(sock);
					
					System.err.println("TESTING TCP/IP incoming on machine:port " + ipaddress + ":" + port + " with command: " + command);

				}  catch (Exception e) {
					System.err.println("ERROR trying to open client socket to " + ipaddress + ":" + port + ", " + 
								e.getClass().getName() + ", " + e.getMessage());
					sock = null;
					recver = null;
				}
			}
		   

			while (in1.hasNextLine()) {
				String str = in1.nextLine().trim();

				if (!WordCAMTM.canInterpret(str)) {

					System.err.println("ERROR, Invalid command string: " + str);

				} else {

					CommandAndContinuation fromWork = null;

					wcamtm.interpret(new CommandAndContinuation(-1,
							str,
							replyQueue));
					
					if (recver != null && str.equals(command)) {
						recver.send(SenderRecver.objToZippedByteArray(command));
						System.err.println("DEBUG sent command on socket.");
					}

					// OK, to get from here, we must have the continuation fetched, whether
					//   it represents good news or bad news.
					while (fromWork == null) {
						try {
							fromWork = replyQueue.take();
						} catch (InterruptedException e) {
							System.err.println("Unexpected InterruptedException to main client thread ignored.");
						}
					}

					if (fromWork.result != null) {
						System.out.println(fromWork.result.toString());
					} if (fromWork.trouble != null) { // notify failed command.
						System.err.println("CA Exception to command '" + str + "': " + fromWork.trouble.getClass().getName() + ": " + fromWork.trouble.getMessage());
					} 
					
					if (recver != null && str.equals(command)) {
						System.err.println("AWAITING REPLY FROM SERVER");
						Serializable s = SenderRecver.zippedByteArrayToObject(recver.recv());
						System.err.println("GOT REPLY FROM SERVER:\n" + s.toString());
					}

				}

				System.out.print(prompt);

			}

			System.out.println();


		} catch (NumberFormatException e) {

			System.err.println("Numeric error on command line: " + e.getMessage());
			System.err.println(WordCAMTM.usage);
			exitflag = 1;  // will exit with an error code.

		} catch (Exception e) {

			e.printStackTrace();
			System.err.println("Loader error, cannot load class " + tfname + ", error class: " + e.getClass().toString() + ", error message: " + e.getMessage());

			exitflag = 1;
		} finally {
			// always exit the loop cleanly.
			if (wcamtm != null) {
				wcamtm.shutdown();
			}
			WordCAMTM.isstarted.set(false);
		}
		if (exitflag != 0) {
			System.exit(1);
		}

	}

	// Can throw a bunch of Exceptions on class-loading times.
	// Prefers a (String[]) constructor, falling back to a no-argument one.
	public static TransitionFunction loadCAandStart(String tfname, String[] tfstringargs) 
			throws InstantiationException, FileNotFoundException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// Better exception if class not castable!
		Class<? extends TransitionFunction> cls = Class.forName(tfname).asSubclass(TransitionFunction.class); // throws

		Constructor<? extends TransitionFunction> c = null;
		Class<?>[] classarray1 = new Class[1];
		classarray1[0] = String[].class;

		Object[] arglist1 = new Object[1];
		arglist1[0] = tfstringargs;

	    Object[] arglist0 = null;

		


		try {

			c = cls.getConstructor(classarray1);

		} catch (NoSuchMethodException e)  {

			c = null;

		}


		if (c == null) {

			Class<?>[] classarray0 = new Class[0];
			arglist0 = new Object[0];
			c = cls.getConstructor(classarray0);
		} else {

			arglist0 = arglist1;

		}
			

		return c.newInstance(arglist0);

	}

}
