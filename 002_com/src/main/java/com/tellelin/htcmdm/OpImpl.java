package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op;
import com.tellelin.htcmdm.opresult.OpResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Date;

import org.w3c.dom.Document;

abstract class OpImpl implements Op, OpResult {

	/** reference to the executor we work for */
	public ZpHtcMdmExecutor mdmExec = null;
	
	/** file system based input where everything was read from */
	public Document inputFileSystemXmlDoc = null;
	
	/** possible/likely operation that is dependent on us  */
	public OpImpl dependingOpImpl = null;
	
	/** our current status */
	public Status status = Status.NOT_INITED;
	
	/** our timeout in seconds */
	public int timeoutSeconds = DEFAULT_DEFAULT_TIMEOUT;
	
	/** default value for op timeout in seconds */
	public static final int DEFAULT_DEFAULT_TIMEOUT = 300;
	
	/** the operation name */
	String opName = null;
	
	/** object to be used for synchronization in waiting */
	final Object waitObject = new Object();
	
	/** after this many milliseconds of waiting we check the status again */
	final long FAILSAFE_WAIT_TIME_MILLISECONDS = 30 * 1000;

	/** whether operation has timed out */
	public boolean failedDueToTimeout = false;

	/** when operation has started */
	public Date timeStarted = null;
	
	/** has already started some low-level work */
	boolean haveInitiatedLowLevelWork = false;
	
	/** low-level operation results are available */
	boolean lowLevelWorkResultsAvailable = false;
	
	/** low-level work succeeded (valid only if data available) */
	boolean lowLevelWorkSucceeded = false;
	
	/** basic constructor, autogenerate us a name*/
	public OpImpl(ZpHtcMdmExecutor exec) {
		// set up our executor
		mdmExec = exec;
		
		// pull a next name
		exec.htcExecutorLock.lock();
		// The serial number is read and incremented under the executor lock, so ops built
		// concurrently get distinct names, e.g. InternalOp_0 and InternalOp_1.
		this.opName = "InternalOp_" + mdmExec.nextOpNameSerialNumber++;
		exec.htcExecutorLock.unlock();
	}	
	
	/** indicate that this operation depends on another operation to be complete before it is performed
	 * and also change the name of this operation so that that of the one we depend on goes ahead.
	 * Does nothing if there's already something depending on us.
	 */
	public final void addDependingOp(OpImpl other) {
		// Only the first dependent is kept, and later calls leave both the field and the name
		// unchanged. For example, other "A" and this "InternalOp_3" make this name
		// "A-InternalOp_3".
		if (this.dependingOpImpl == null) {
			// all set
			this.dependingOpImpl = other;

			// change our name to include that of the operation we depend on
			this.opName = other.opName + "-" + this.opName;
		}
	}
	
	/** retrieve current status */
	public final Status getStatus() {
		// can change functioning status
		if ((status == Status.NOT_INITED) && checkWhetherReadyToPerform()) {
			// something might have signalled us to go ahead as "ready"
			status = Status.READY_TO_PERFORM;
		}
		
		return status;
	}

	/** see whether we're in a state where operation are don't necessarily running yet */
	public final boolean isInPrePerformanceStatus() {
		return (Status.NOT_INITED == status) || (Status.READY_TO_PERFORM == status);
	}
	
	/** retrieve operation timeout setting
	 * @return timeout in SECONDS */
	public final int getTimeoutSeconds() {
		return this.timeoutSeconds;
	}
	
	/** set operation timeout in seconds, default is DEFAULT_DEFAULT_TIMEOUT seconds
	 * As a result of calling this function, getTimeoutSeconds() will return the value provided.
	 * If it's too late to set the timeout or the value isn't positive, an error is logged instead.
	 * @param timeout New timeout value in SECONDS.
	 */
	public final void setTimeoutSeconds(int timeout) {
		// Zero and negative values are only logged. The previous timeout stays in effect.
		if (!isInPrePerformanceStatus() || (timeout <= 0)) {
			mdmExec.loggerOtherThread.e("invalid Op timeout set, current status " + status.toString() + ", timeout " + timeout);
		} else {
			this.timeoutSeconds = timeout;
		}
	}	
	
	/** get name associated with the operation.
	 * Initially, a name is assigned to every operation automatically.
	 * Operation names have to be unique in the *currently running executor*. 
	 * So any operation explicitly enrolled in executor has to have a unique name.
	 * Since the Injection operations are fed by file system, that's presumed to be read
	 * by the user, their names would have to be compliant with filename conventions.
	 * Lets say that a user specified operation name has to be alphanumeric, no spaces etc.
	 * If you need to map that to a file name, add an OS appropriate extension, for Windows
	 * something like ".xml2".
	 * @return name of the operation.  */
	public final String getOpName() {
		return this.opName;
	}
	
	/** set name associated with the operation.
	 * User is responsible for ensuring name uniqueness in the *context of a given enroller*
	 * user created name made up of alphanumberic ASCII charaters only.
	 * If the name isn't specified, it stays automatic.
	 * Make sure you use this function with the result of  getStatus() showing
	 * NOT_INITED or READY_TO_PERFORM.
	 * Invalid names or calls made too late are only logged as errors.
	 * @param name to set: alphanumberic, no spaces or anything else.
	 */
	public final void setOpName(String name) {
		// The pattern alone would accept an empty string, so isEmpty() is what rejects "". A name
		// change after enrolling is refused, which keeps enrolledOpMap keyed by the same name that
		// endOperation later removes.
		if (!isInPrePerformanceStatus() || (name == null) || name.isEmpty() || !name.matches("^[a-zA-Z0-9]*$")) {
			mdmExec.loggerOtherThread.e("invalid Op name set, current status " + status.toString() + ", name " + name);
		} else {
			this.opName = name;
		}
	}

	/** get the right logger for interchanging messages with user
	 * @param forceMainLogger if true, always return main logger
	 * @return either "other thread" or main logger, depending on whether we have 
	 * interaction data part.	 */
	public final Logger getProperLogger(boolean forceMainLogger) {
		boolean fromFileSystem = (this.inputFileSystemXmlDoc != null);
		// Ops that came from file-system input always log to the main logger.
		if (fromFileSystem || forceMainLogger) {
			return mdmExec.logger;
		} else {
			// use the "other thread" logger
			return mdmExec.loggerOtherThread;
		}
	}

	/** schedule operation push along to be done by the executor main thread */
	public final void queuePushAlong() {
		Runnable r = new Runnable() {
			@Override
			public void run() { pushAlong(); }
		};

		mdmExec.underlyingMainExecutor.submit(r);		
	}

	/** initiate performance of an operation. <br>
	 * This function actually adds operation to the executor. When the executor
	 * sees that the operation is ready to be performed action begins. <br>
	 * From now on the caller can use the result object to query for
	 * the operation status, the result(s) available etc.
	 * If there are multiple operations with dependencies between their results,
	 * enroll the dependee first. <br>
	 * Note that if an operation with same name if found in the executor being enrolled to,
	 * an error is logged and the operation ends up in ERROR_INITING state.
	 * @return reference to result (dummy), NULL to designate a problem. */	
	public OpResult perform() {
		// it's a synchronous indeed
		return this.performInner(true);
	}

	/** performInner  initiate performance of an operation.
	 * 
	 * @param isSynchronous
	 * <ul>
	 * <li> true -- wait here for operation to start running, or either succeed or fail.
	 * <li> false -- just enroll the operation and initiate low-level work if that's possible.
	 * </ul>
	 * 
	 * @return reference to result, NULL if the operation wasn't ready to perform */
	public final OpResult performInner(boolean isSynchronous) {
		Logger l = this.getProperLogger(false);
		
		// before we go on, see if this operation is currently in ready-to-perform state.
		// doing this will make sure that we won't hit any cases of perform() used twice
		// for one operation.
		//
		// this calls the derived-specific implementation of checkWhetherReadyToPerform()
		// in case we're currently in not-inited state
		Status lookStatus = this.getStatus();
		
		// A second perform() on a finished op returns non-null without doing any work again.
		if (Status.DONE == lookStatus) {
			// done already  -- since we got here no problems
			// this can happen on a re-used object in den of the serpent
			// we must return non null or the user thinks something is wrong
			return this;
		}
		
		if (Status.READY_TO_PERFORM != lookStatus) {
			// this is invalid, course of action would be unknown
			l.e("cannot perform operation [" + this.opName + "], current state " + status.toString());
			
			// Only NOT_INITED is turned into ERROR_INITING. PERFORMING and error states are left
			// as they are.
			if (Status.NOT_INITED == lookStatus) {
				// this is an init error then
				status = Status.ERROR_INITING;
			}
			
			// also to note, if we were performing we still are.
			return null;
		}

		boolean canMoveOn = false;
		
		// The running check, the name-uniqueness check and the map insert happen under one lock
		// hold, so two ops with the same name cannot both enroll.
		try {	
			// we need to lock the object state for this
			mdmExec.htcExecutorLock.lock();
			
			boolean executorRunning = (ZpHtcMdmExecutor.ExecutorSubState.RUNNING == mdmExec.subState);
			
			if (!executorRunning) {
				// it's a shame
				l.e("cannot enroll operation [" + this.opName + "], executor is not in running state");
			} else if (!mdmExec.enrolledOpMap.containsKey(this.opName)) {
				// ok, do this -- let everybody know we're doing being performed
				mdmExec.enrolledOpMap.put(this.opName, this);
				
				// all good now
				canMoveOn = true;
			} else {
				// would confuse the executor & friends if we did it
				l.e("cannot enroll operation [" + this.opName + "], operation with same name exists");
			}
				
		} catch (Exception e) {
			l.e("*** problems performing operation, likely not recoverable [1] ***", e);			
		} finally {

			// Set in finally before the unlock, so every path leaves the status as either
			// PERFORMING or ERROR_INITING, including an exception while enrolling.
			if (canMoveOn) {
				// good to go
				this.status = Status.PERFORMING;
			} else {
				// this is an init error then
				this.status = Status.ERROR_INITING;
			}

			mdmExec.htcExecutorLock.unlock();
		}
		
		if (canMoveOn) {

			try {
			
				l.i("performing operation [" + this.opName + "] type [" + this.getClass().getName() + "] synchronous [" + isSynchronous + "]");
				
				timeStarted = new Date();
			
				if (isSynchronous) {
					
					boolean needsPushAlong = true;
					Status curStatus = Status.PERFORMING;
				
					while (Status.PERFORMING == curStatus) {												
						boolean waitIsOver = false;						
						l.d("waiting on completion for operation [" + this.opName + "]");						
						
						// Holding waitObject while queuing the first push-along means a notify()
						// from endOperation cannot get in before this thread is inside wait(),
						// because notify must take the same monitor and wait() is what releases
						// it. A notify that comes between later iterations can still be missed;
						// the 30-second cap bounds that delay.
						synchronized(this.waitObject) {
								
							try {
								
								if (needsPushAlong) {
									// first iteration also kicks off the work, while we hold the wait object
									this.queuePushAlong();
									needsPushAlong = false;
								}

								// capped wait
								this.waitObject.wait(FAILSAFE_WAIT_TIME_MILLISECONDS);

							} catch (InterruptedException e) {
								// go check execution status
								waitIsOver = true;
							}
						}
						
						// Status is written under the executor lock in endOperation, so it is
						// reread under that lock rather than trusting the wakeup.
						try {
							mdmExec.htcExecutorLock.lock();
							curStatus = status;
						} finally {
							mdmExec.htcExecutorLock.unlock();
						}
						
						l.d("wait is over for completion on operation [" + opName + "], status [" + curStatus + "] interrupted [" + waitIsOver + "]");
					}
					
					l.i("finished performing operation [" + this.opName + "] type [" + this.getClass().getName() + "], final status [" + curStatus + "]");
			
				} else {
					// just fall through, do a proper push-along
					this.queuePushAlong();
				}
				
			} catch (Exception e) {
				l.e("*** problems performing operation, likely not recoverable [2] ***", e);			
			}
			
		}
		
		// we are what we can we will become
		return this;
	}

	/* see whether operation was ever started
	 * @see com.tellelin.htcmdm.opresult.OpResult#opWasInitiated() 
	 * @return true if operation is performing, was performed, or failed while performing
	 */
	@Override
	public final boolean opWasInitiated() {
		// Reads status without the lock. ERROR_INITING counts as never initiated.
		return (Status.DONE == status)
			|| (Status.ERROR_PERFORMING == status)
			|| (Status.PERFORMING == status);
	}	

	/* see whether operation failed due to timeout
	 * @see com.tellelin.htcmdm.opresult.OpResult#opFailedDueToTimeout()
	 * @return true for failure happened due to timeout
	 */
	@Override
	public final boolean opFailedDueToTimeout() {
		return failedDueToTimeout;
	}	

	/* see whether operation was successfully performed.
	 * @see com.tellelin.htcmdm.opresult.OpResult#opWasSuccessful() 
	 * @return true if operation was performed successfully
	 */
	@Override
	public final boolean opWasSuccessful() {
		return (Status.DONE == status);
	}
	
	/* see whether operation was failed.
	 * This returns a static reading for the operation.
	 * @see com.tellelin.htcmdm.opresult.OpResult#opWasFailure() 
	 * @return true if operation was failed
	 */
	@Override
	public final boolean opWasFailure() {
		return (Status.ERROR_INITING == status) || (Status.ERROR_PERFORMING == status);
	}
	
	/** possibly start next steps in execution the work.
	 * This runs on the executor main thread, queued by queuePushAlong().
	 * While performing, the actual work is done by pushAlongInner()
	 * of the derived classes; otherwise the dependent operation, if any, is pushed along.
	 */
	final void pushAlong() {

		try {
			mdmExec.logger.i("pushing along op name [" + this.opName + "] type [" + this.getClass().getName() + "] status [" + status + "]");
			
			Status localStatus = Status.NOT_INITED;
		
			try {
				mdmExec.htcExecutorLock.lock();
				localStatus = this.status;
			} finally {
				mdmExec.htcExecutorLock.unlock();
			}
				
			// The PERFORMING branch runs the subclass work. Any other status hands control to the
			// dependent op instead.
			if (Status.PERFORMING == localStatus) {
				// perform local actions for local completeness
				this.pushAlongInner();
			} else if (this.dependingOpImpl != null) {
				// trigger the one that depends on us
				OpImpl dependent = this.dependingOpImpl;
				// The dependent reference is cleared before queuing, so a dependent is triggered
				// at most once even if pushAlong runs again.
				this.dependingOpImpl = null;				
				mdmExec.logger.i("triggering push-along for dependent op name [" + dependent.opName + "] type [" + dependent.getClass().getName() + "] status [" + dependent.status + "]");
				dependent.queuePushAlong();
			}
			
		} catch (Exception e) {
			// should not happen
			mdmExec.logger.e("there were problems pushing along op name [" + this.opName + "] type [" + this.getClass().getName() + "] status [" + this.status + "]", e);
		}
		
		// check with housekeeper
		this.mdmExec.ensureHousekeeperWillSweepIfNecessary();		
	}

	/** derived classes to implement this function instead of pushAlong() above.
	 * pushAlong() above generic for all cleanup work that needs to be done for all operations.
	 * Derived classes implement this pushAlong-like method instead.  */
	protected abstract void pushAlongInner();
	
	/** edge-detect layer for ending an operation.
	 * 
	 * <ul>
	 * <li> when the derived operation class has performed its own ending work
	 * </ul> 
	 * 
	 * this function decides whether there's something real for us to end.
	 * It also wakes the thread waiting as a result of perform().
	 * 
	 * @param wasSuccessful true for success, false for failure */
	public final void endOperation(boolean wasSuccessful) {		

		Exception problem = null;
		boolean isLocked = false;
		Status finalStatus = Status.DONE;
		
		// Edge detection: only the first call made while PERFORMING has any effect. Later or early
		// calls return inside the try, and finally still unlocks.
		try {
			// need to protect
			mdmExec.htcExecutorLock.lock();
			isLocked = true;
			
			if (Status.PERFORMING != this.status) {
				// we're no longer performing anyway, so we can just leave
				
				return;
			}
			
			// set this as preliminary value, so Result implementor knows
			if (wasSuccessful) {
				finalStatus = Status.DONE;
			} else {
				finalStatus = Status.ERROR_PERFORMING;
			}
			
			// let everybody know we're done with being performed
			mdmExec.logger.i("*** finishing operation [" + this.opName + "] type [" + this.getClass().getName() + "] in endOperation() final status [" + finalStatus + "]");
			this.status = finalStatus;
			
			// Removing the entry frees this name, so another op can enroll under it.
			mdmExec.enrolledOpMap.remove(this.opName);
			
		} catch (Exception e) {
			// that's bad bud
			problem = e;
		} finally {
			// The flag keeps finally from unlocking a lock that lock() failed to take.
			if (isLocked) {
				mdmExec.htcExecutorLock.unlock();
			}
		}

		// Notify happens after the executor lock is released, so the woken waiter can take that
		// lock to reread the status.
		if (null == problem) {
			try {
				// try and indicate that something happened
				synchronized(this.waitObject) {
					this.waitObject.notify();
				}
				
				try {
					
					// randomly I thought user might like a dump...
					if (this.inputFileSystemXmlDoc == null) {
						// Only ops without file-system input are dumped. A failed dump is
						// swallowed so the push-along below still runs.
						this.dumpResults("  INTERNAL_OP_RESULT:  ", true);
					}
					
				} catch (Exception e) {
					// a failed dump doesn't keep us from moving on
				}
				
				// poor man's flow charts may have a loophole
				this.queuePushAlong();
				
			} catch (Exception e) {
				problem = e;
			}
		}
		
		if (null != problem) {
			mdmExec.logger.e("*** problems in end-operation for operation name [" + this.opName + "] type [" + this.getClass().getName() + "], likely not recoverable", problem);
		}
	}

	/** dump contents of a system result operation to logger 
	 * @param tab contains tab characters that get us down the hierarchy of something elaborate
	 * @param dumpToMainLogger If true, log always to main logger on info level,
	 * otherwise use the proper logger for this operation. */
	public final void dumpResults(String tab, boolean dumpToMainLogger) {
		Logger l = this.getProperLogger(dumpToMainLogger);
		
		boolean wasFileSysInput = (this.inputFileSystemXmlDoc != null);
		l.i(tab + "operation name [" + this.opName + "]");
		l.i(tab + "  type            :  " + this.getClass().getName());
		l.i(tab + "  status          :  " + this.status);
		l.i(tab + "  from filesys    :  " + wasFileSysInput);
		l.i(tab + "  timeout value   :  " + timeoutSeconds);
		if (null != this.timeStarted) {
			l.i(tab + "  time started    :  " + this.timeStarted);
		}
		
		// The timeout flag is printed only for ERROR_PERFORMING, the one status where it can
		// matter.
		if (Status.ERROR_PERFORMING == this.status) {
			l.i(tab + "  timed out       :  " + this.failedDueToTimeout);
		}
		
		l.i(tab + "  low-level inited:  " + this.haveInitiatedLowLevelWork);
		
		if (this.haveInitiatedLowLevelWork) {
			l.i(tab + "  low-level done  :  " + this.lowLevelWorkResultsAvailable);
			if (this.lowLevelWorkResultsAvailable) {
				l.i(tab + "  low-level ok    :  " + this.lowLevelWorkSucceeded);
			}
		}

		l.i(tab + "  --");

		this.dumpResultsInner(tab, l, dumpToMainLogger);
		
		l.i(tab + "  -----------------");
	}

	/** as the name says, do something out of it 
	 * tab contains tab characters that get us down the hierarchy of something elaborate
	 * @param tab tab indicator string for dumping thyself
	 * @param l proper(*) logger to do the talking with
	 * @param dumpToMainLogger If true, log always to main logger on info level,
	 *  otherwise use the proper logger for this operation. */
	protected abstract void dumpResultsInner(String tab, Logger l, boolean dumpToMainLogger);

	/** periodic housekeeping hook, the base implementation does nothing */
	public void housekeeperSweep() {
		// base implementation doing nothing to let overriding classes do it
		
	}
	
	/**  hashes a secret before a log line prints it
	 * 
	 * @param secret secret to hash
	 * @return hash, or the secret itself if hashing isn't enabled
	 */
	public final String hashForLog(String secret) {
		// do it only if asked for...
		if (!mdmExec.prefs.hashSecretsInLog) {
			// no wonder this happens when trying to just move along
			return secret;
		}

		// Returned unchanged if anything below throws.
		String result = "11F37A9B_fail_E308CC75176E";
		try {
			
			// A null secret is replaced by a fixed string before hashing, so null input still yields
			// a hash.
			String toHash = "SALT_PREFIX_PLACEHOLDER|"
				+ ((secret != null) ? secret : "DEFAULT_UDID_PLACEHOLDER")
				+ "|SALT_SUFFIX_PLACEHOLDER";
			
			// MD5 gives 16 bytes, so the result is 32 lowercase hex characters.
			MessageDigest m = MessageDigest.getInstance("MD5");
			byte[] data = toHash.getBytes("UTF-8");
			byte[] digested = m.digest(data);

			// lowercase hex, two digits per byte
		    StringBuffer hexOutStr = new StringBuffer();
		    for (byte i : digested) {
		    	short j = i;
		    	if (j < 0) {
		    		// Bytes are signed in Java. Adding 256 maps them to 0..255, e.g. -1 becomes
		    		// 255, which prints as "ff".
		    		j += 256;
		    	}
		    	String h = Integer.toHexString(j);
		    	// Single-digit values are zero-padded, e.g. 10 prints as "0a", so each byte is
		    	// exactly two characters.
		    	if (1 == h.length()) {
		    		hexOutStr.append("0");
		    	}
		    	hexOutStr.append(h);
		    }
		    
		    if (null != hexOutStr) {
		    	result = hexOutStr.toString();
		    }

		} catch (Exception e) {
			
		}

		return result;
	}	
	
	/** initiate starting low-level work
	 * to be done when there's something real to perform */
	protected final void initiateLowLevelOperationIfNotDoneAlready() {
		if(this.haveInitiatedLowLevelWork) {
			// we've already done this earlier
			return;
		}
		
		try {
			
			// The flag is set before starting, so a start that throws is not retried. Its failure
			// is reported once through adviseLowLevelWorkIsDone(false).
			this.haveInitiatedLowLevelWork = true;
			
			/////////////////////
			// this is *THE* pivotal work done by this library!!!
			
			if (this.mdmExec.prefs.supportSimulationOfHtcMdmApi) {
				
				this.mdmExec.logger.i("starting *simulated* low-level work for op name [" + this.opName + "] type [" + this.getClass().getName() + "] data dir [" + this.mdmExec.prefs.fileBasedInteractionTestDirName + "]");
				
				// we're supporting fake injection client
				this.initiateLowLevelWork_Simulated();
				
				this.mdmExec.logger.i("started *simulated* low-level work for op name [" + this.opName + "] type [" + this.getClass().getName() + "]");
				
			} else {
				
				this.mdmExec.logger.i("starting *native* low-level work for op name [" + this.opName + "] type [" + this.getClass().getName() + "]");
				
				// do actual stuff by self
				initiateLowLevelWork_Native();
				
				this.mdmExec.logger.i("started *native* low-level work for op name [" + this.opName + "] type [" + this.getClass().getName() + "]");

			}

			//
			/////////////////////
			
		} catch (Exception e) {
			this.mdmExec.logger.e("error starting low-level work for op name [" + this.opName + "] type [" + this.getClass().getName() + "]", e);
			
			// we're dead -- low-level work FAILED and there's nothing to be done
			this.adviseLowLevelWorkIsDone(false);
		}
	}

	/** simulated low-level work: write a result template file into the test directory,
	 * with one entry per getResult_xxx() method of the derived class.
	 * @throws Exception on write problems or result types we can't describe */
	final void initiateLowLevelWork_Simulated() throws Exception {
		File dir = new File(this.mdmExec.prefs.fileBasedInteractionTestDirName);
		// For example, op name Abc gives NfwHtcMdm_inject_Abc.xml2 in the test directory.
		String fileName = "NfwHtcMdm_inject_" + this.opName + ".xml2";
		String filePath = dir.getPath() + File.separator + fileName;
		File file = new File(filePath);
		
		FileWriter fw = new FileWriter(file.getPath());
		BufferedWriter out = new BufferedWriter(fw);
		
		try {
		out.write("<opresult>\n\n");
		out.write("  <op_name>" + this.opName + "</op_name>\n");
		out.write("  <op_type>" + this.getClass().getName() + "</op_type>\n\n");
		out.write("  <!--\n  <op_succeeded>true</op_succeeded>\n  -->\n");
		out.write("  <!--\n  <op_succeeded>false</op_succeeded>\n  -->\n\n");
		
		// getDeclaredMethods() covers only the concrete class, so getResult_ methods inherited
		// from a superclass get no entry.
		for (Method m : this.getClass().getDeclaredMethods()) {
			if (m.getName().startsWith("getResult_")) {
				// strip the "getResult_" prefix
				String tag = "result_" + m.getName().substring(10);
				
				if (m.getReturnType() == boolean.class) {
					out.write("  <!-- boolean -->\n");
					out.write("  <!--\n  <" + tag + ">true</" + tag + ">\n  -->\n");
					out.write("  <!--\n  <" + tag + ">false</" + tag + ">\n  -->\n\n");
				} else if (m.getReturnType() == String.class) {
					out.write("  <!-- string -->\n");
					out.write("  <" + tag + "></" + tag + ">\n\n");
				} else if (m.getReturnType() == int.class) {
					out.write("  <!-- int -->\n");
					out.write("  <" + tag + ">0</" + tag + ">\n\n");
				} else {
					// Throwing here aborts the start. initiateLowLevelOperationIfNotDoneAlready
					// catches it and marks the low-level work as failed.
					throw new Exception("method [" + m.getName() + "()] returns unimplemented type [" + m.getReturnType().getName() + "]");
				}
			}
		}
		
		out.write("</opresult>\n");
		} finally {
		out.close();
		fw.close();
		}
		
		this.mdmExec.logger.d("  wrote low-level work request for op name [" + this.opName + "] type [" + this.getClass().getName() + "] to file [" + filePath + "]");
	}

	/** trigger actual starting of low-level work body
	 * @throws Exception if something bad happens.
	 * This is to be checked and if problems noticed,
	 * the code shouldn't issue a call to adviseLowLevelWorkIsDone(). */
	protected abstract void initiateLowLevelWork_Native() throws Exception;
	
	/** indicate whether we have result of low-level operation
	 * @return true if there's a low-level result available. <br>
	 * Use this for simple query as this function is reasonably efficient plus it's thread safe. */
	protected final boolean lowLevelOperationResultIsAvailable() {		
		try {
			// fret not, finally lock/unlock can be used
			mdmExec.htcExecutorLock.lock();
			
			return this.lowLevelWorkResultsAvailable;
		} finally {
			mdmExec.htcExecutorLock.unlock();
		}
	}
	
	/** Get pass/fail result of low-level work.
	 * @return T meaning success in low-level work */
	protected final boolean lowLevelOperationSucceeded() {		
		// Read without the lock. The value is meaningful only after
		// lowLevelOperationResultIsAvailable() returns true.
		return this.lowLevelWorkSucceeded;
	}
	
	/** indicate low-level work has already been done.
	 * Call with true|false when whatever needed has happened.
	 * Sets lowLevelWorkSucceeded to the given value and lowLevelWorkResultsAvailable to true,
	 * then queues a push-along. Does nothing if results were already available.
	 * @param allsWell pass/fail to write to our private value */
	public final void adviseLowLevelWorkIsDone(boolean allsWell) {

		// boo hoo change two related damp member variables
		try {			
			mdmExec.htcExecutorLock.lock();
			
			// The first call wins. An early return here skips the push-along below, so a repeated
			// advise queues nothing.
			if (this.lowLevelWorkResultsAvailable) {
				// already done earlier... but this really shouldn't happen!!!!
				return;
			}
			
			this.lowLevelWorkSucceeded = allsWell;				
			this.lowLevelWorkResultsAvailable = true;
				
		} finally {
		
			mdmExec.htcExecutorLock.unlock();
			
		}
		
		// only then try to proceed
		this.queuePushAlong();
	}

	/** function to tell us whether we're ready to start performing
	 * @return true if ready to perform.
	 * Startup implementor is supposed to check that all necessary members
	 * have proper values in them so that actual starting can be attempted.
	 */
	public abstract boolean checkWhetherReadyToPerform();
	
	/** convert a string to null if it is empty
	 * @param something any old string
	 * @return null if something is empty, the something itself if not empty
	 */
	final String convertToNullIfEmpty(String something) {
		// A null input stays null. Only "" becomes null.
		return ((something != null) && (something.isEmpty())) ? (null) : (something);
	}
}
