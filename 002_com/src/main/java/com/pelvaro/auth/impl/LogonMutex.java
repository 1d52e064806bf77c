package com.pelvaro.auth.impl;

import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SwitchToHighPriorityAndReQueueException;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Part of AuthMan, provides support for queuing calls that need to logon to
 * storefront. Priority queue that is released one at a time. This class is to
 * manage the exclusive access needed when a logon is in progress. Only one
 * thread is logging on at one time.
 * Waiting threads are woken up one at a time, starting with the highest
 * priority. If threads have the same priority they are given the lock in FIFO
 * order unless the client requests otherwise.
 *
 */
public class LogonMutex
{
    /**
     * Callback interface that the mutex will execute while the calling thread
     * owns it.
     */
    public static interface AuthManRunnable
    {
        public abstract void run() throws AuthManException;

        public abstract InternalRequestParams getRequestParams();
    }

    // each wait object represents one thread being blocked.
    // each waitobject is a wake up call to tell a thread to run.
    private class WaitObject
    {
        public PriorityLevel m_priority = PriorityLevel.Normal;
        public int m_order;
        public Thread m_thread;
        public volatile boolean m_abandoned = false;

        public WaitObject(PriorityLevel priority, int mOrder, Thread thread)
        {
            m_priority = priority;
            m_order = mOrder;
            m_thread = thread;
        }
    }

    // Queue ordering.
    private class WaitObjectComparator implements Comparator<WaitObject>
    {
        @Override
        public int compare(WaitObject lhs, WaitObject rhs)
        {
            // Arguments are reversed so the higher PriorityLevel (the later-declared enum
            // constant) sorts to the head of the queue.
            int comp = rhs.m_priority.compareTo(lhs.m_priority);
            if (comp != 0)
            {
                return comp;
            }
            else
            {
                // Within one priority the lower order goes first. A head-of-queue request uses -1,
                // so it sorts before every normal request, which numbers from 0.
                return lhs.m_order - rhs.m_order;
            }
        }
    }

    private Object m_lock = new Object();
    private PriorityQueue<WaitObject> m_waitObjects;

    private PriorityLevel m_priorityLevel = PriorityLevel.Normal;
    private int m_AcquireCount = 0;

    private int m_InCriticalSection = 0;

    /**
     * This is written outside m_lock after a thread wakes and in runTaskOnLock, so it is volatile
     * to make those writes visible to readers holding m_lock.
     */
    private volatile long mOwnerOfCriticalSection = -1;

    /**
     * This is a constant false, so writeDebug never logs.
     */
    private final boolean m_debugMode = false;

    /**
     * Constructor
     */
    public LogonMutex()
    {
        m_waitObjects = new PriorityQueue<WaitObject>(10,
                new WaitObjectComparator());
    }

    /**
     * Try and acquire the mutex with a given priority. <br>
     * Calls must always be paired up with a call to release the lock.
     *
     * @param callerPriorityLevel
     *            The priority of the calling thread, this influences when the
     *            lock is awarded.
     *
     * @throws AuthManException
     *             Is thrown if the wait for the lock is abandonded.
     */
    public void acquire(PriorityLevel callerPriorityLevel) throws AuthManException
    {
        acquire(callerPriorityLevel, false);
    }

    /**
     * Try and acquire the mutex with a given priority. Calls must always be
     * paired up with a call to release the lock. If you wish the caller to skip
     * its place in the lock wait queue, pass true in for moveToHeadOfQueue.
     *
     * @param callerPriorityLevel
     *            The priority of the calling thread, this influences when they
     *            get the lock.
     * @param moveToHeadOfQueue
     *            Pass true if you want the caller to skip its order in the
     *            queue, and move to the head.
     *
     * @throws AuthManException
     *             Is thrown if the wait for the lock is abandonded.
     */
    public void acquire(PriorityLevel callerPriorityLevel,
            boolean moveToHeadOfQueue) throws AuthManException
    {
        WaitObject newWaitObject = null;
        boolean runImmediately = false;

        writeDebug("acquire pre lock");

        synchronized (m_lock)
        {
            writeDebug(
                    "acquire in lock. QueueLength '%s' InCritSect '%s' callerPriorityLevel '%s' moveToHeadOfQueue '%s'",
                    m_waitObjects.size(), m_InCriticalSection,
                    callerPriorityLevel, moveToHeadOfQueue);

            // Gets a new order level starting at 0 unless we are put at the
            // head of the queue straight away.
            int order = -1;

            if (moveToHeadOfQueue == false)
            {
                // Post-increment, so the first queued acquire gets order 0, the next 1, and so on.
                order = m_AcquireCount++;
            }

            newWaitObject = new WaitObject(callerPriorityLevel, order,
                    Thread.currentThread());

            // The object is queued before the check so getNextWaitObjectToStart ranks the caller
            // against the threads already waiting, with the same rules used on release.
            m_waitObjects.add(newWaitObject);

            // if i am the best then mark to run without having to wait.
            runImmediately = (m_InCriticalSection == 0)
                    && (newWaitObject == getNextWaitObjectToStart());

            // The caller runs only if nobody holds the lock, it is the queue head, and its
            // priority is not below m_priorityLevel. Otherwise it blocks.
            if (runImmediately)
            {
                writeDebug("Running thread without blocking.");

                mOwnerOfCriticalSection = Thread.currentThread().getId();

                // no need to stay on the queue so remove.
                m_waitObjects.remove(newWaitObject);

                // as we are running unblocked we are in a critical section.
                m_InCriticalSection++;
            }

            writeDebug("acquire lock finished: QueueLength '%s' InCritSect '%s' ",
                    m_waitObjects.size(), m_InCriticalSection);
        }

        // The wait happens outside m_lock so release can take m_lock and wake this thread. wait()
        // is not in a loop, so a notify sent before the wait would be lost. The releaser prevents
        // this by polling until this thread is WAITING.
        if (runImmediately == false)
        {
            // if we have something to wait on then wait on it.
            try
            {
                writeDebug("acquire waiting on object");

                synchronized (newWaitObject)
                {
                    // woken up by "unblockNextThreadIfAppropriate" in the
                    // release call.
                    newWaitObject.wait();

                    // The releaser has already removed this object and counted the critical
                    // section for this thread, so only the owner id remains to set.
                    mOwnerOfCriticalSection = Thread.currentThread().getId();
                }
            }
            catch (InterruptedException e)
            {
                // mark the wait as given up so a releaser polling for WAITING stops polling.
                newWaitObject.m_abandoned = true;
                synchronized (m_lock)
                {
                    // leave the queue and abort the request.
                    if (!m_waitObjects.remove(newWaitObject))
                    {
                        // already chosen and counted by a releaser, so hand the lock on.
                        release();
                    }
                }
                // The object is dropped from the queue, or the lock it was given is released, so
                // no lock stays with a thread that has given up.
                throw AuthManException
                        .operationAborted("LogonMutex.acquire aborting because InterruptedException was unexpectedly received in wait.");
            }
        }
        else
        {
            writeDebug("acquire running immediately");
        }

        writeDebug("acquire finished");
    }

    /**
     * Release the lock so other threads may acquire it.
     */
    public void release()
    {
        writeDebug("release pre-lock called");

        synchronized (m_lock)
        {
            writeDebug("release in-lock called");

            // Every successful acquire must be matched by exactly one release. An extra call takes
            // the count below zero.
            m_InCriticalSection--;

            // reset the thread id.
            mOwnerOfCriticalSection = -1;

            // Try and run the next thread.
            unblockNextThreadIfAppropriate();

            writeDebug("release finished");
        }
    }

    /**
     * Set the priority level, this will influence when threads get the lock.
     * Threads with a priority below the priority level are not run. For
     * example if we raise the priority level then we may find we don't have
     * appropriate threads to run. If we drop the priority level we are likely
     * to find we can find threads to run.
     *
     * @param priorityLevel
     */
    public void setPriorityLevel(PriorityLevel priorityLevel)
    {
        writeDebug("setPriorityLevel pre lock");

        synchronized (m_lock)
        {
            writeDebug("setPriorityLevel in lock");

            PriorityLevel orgPriorityLevel = m_priorityLevel;

            m_priorityLevel = priorityLevel;

            // if we have changed priority,
            if (orgPriorityLevel != priorityLevel)
            {
                writeDebug("setPriorityLevel priority level change");

                // Lowering the level may let a waiter run that was held back. Raising it hands out
                // nothing while the lock is free.
                unblockNextThreadIfAppropriate();
            }

        }

        writeDebug("setPriorityLevel exits");
    }

    /**
     * Get the priority level of this priority mutex. The priority level is only
     * a factor when a thread is waiting to get the mutex.
     *
     * @return the current priority level.
     */
    public PriorityLevel getPriorityLevel()
    {
        synchronized (m_lock)
        {
            return m_priorityLevel;
        }
    }

    /**
     * Checks if the calling thread owns the critical section.
     *
     * @return true if you do own the critical section.
     */
    private boolean amITheOwnerOfCriticalSection()
    {
        synchronized (m_lock)
        {
            // The count check is needed because release resets the owner id to -1. An id match
            // alone could otherwise come from a stale write.
            return (m_InCriticalSection > 0)
                    && (mOwnerOfCriticalSection == Thread.currentThread()
                            .getId());
        }
    }

    /**
     * Takes an AuthManRunnable object and runs the code inside, call run on the
     * AuthManRunnable object while the thread owns the mutex.
     *
     * @param delToRunOnMutex
     *
     * @throws AuthManException
     *             any exception thrown could be raised by the mutex, for
     *             example an aborted request, or by the code inside the
     *             AuthManRunnable call
     */
    public void runTaskOnLock(AuthManRunnable delToRunOnMutex)
            throws AuthManException
    {
        // This makes the lock re-entrant for runTaskOnLock. A thread that already owns it runs the
        // task directly, without queuing or releasing.
        if (amITheOwnerOfCriticalSection())
        {
            writeDebug(
                    "runTaskOnLock, currentOwner owns Critical Section, call AuthManRunnable.run()");

            // already the owner so run directly. This may throw an exception
            // but that is ok.
            delToRunOnMutex.run();

            writeDebug(
                    "runTaskOnLock, currentOwner owned Critical Section, leaving with no exception thrown.");
        }
        else
        {
            boolean blockAtHeadOfQueue = false;

            InternalRequestParams requestParams = delToRunOnMutex
                    .getRequestParams();

            // The loop repeats only after SwitchToHighPriorityAndReQueueException. Each pass
            // checks for abort before blocking and again after getting the lock.
            while (true)
            {
                // check for abort before blocking.
                requestParams.throwIfRequestAborted();

                // may throw if the wait is aborted.
                acquire(
                        requestParams.getCallerParams().getPriorityLevel(),
                        blockAtHeadOfQueue);

                // This tracks whether the lock has already been released, so the finally block
                // releases it only on an abort or exception path.
                boolean releaseDone = false;

                try
                {
                    requestParams.throwIfRequestAborted();

                    // Everything went well so invoke the delegate
                    writeDebug("runTaskOnLock AuthManRunnable.run()");

                    delToRunOnMutex.run();

                    // mark this thread as the owner as we are leaving with no
                    // exception raised.
                    mOwnerOfCriticalSection = Thread.currentThread().getId();

                    writeDebug(
                            "runTaskOnLock leaving with no exception thrown.");

                    // the lock is released after the loop.
                    releaseDone = true;

                    // no exception thrown so break
                    break;
                }
                catch (SwitchToHighPriorityAndReQueueException ex)
                {
                    writeDebug(
                            "runTaskOnLock caught SwitchToHighPriorityAndReQueueException");

                    // Change thread level to high and re-queue
                    // at head of queue
                    if (requestParams.getCallerParams()
                            .getPriorityLevel() != PriorityLevel.Normal)
                    {
                        // Only Normal callers may ask to be re-queued. Any other priority fails
                        // here, and the finally block releases the lock.
                        throw AuthManException
                                .systemError(
                                        "A non-Normal priority thread has thrown a SwitchToHighPriorityAndReQueueException this should not happen.",
                                        ex);
                    }
                    else
                    {
                        // Ensure we release the critical section that we have
                        // taken.
                        setPriorityLevel(PriorityLevel.High);
                        // Raising the level first means waiters whose priority compares below High
                        // are held back when this release hands the lock on. The caller then
                        // re-queues at the head.
                        release();

                        blockAtHeadOfQueue = true;
                        releaseDone = true;
                    }
                }
                catch (Throwable ex)
                {
                    writeDebug(
                            "runTaskOnLock caught Exception and rethrowing: %s",
                            ex);

                    // Java's precise rethrow lets this compile under "throws AuthManException",
                    // because the try block throws only AuthManException or unchecked types.
                    throw ex;
                }
                finally
                {
                    if (releaseDone == false)
                    {
                        release();
                    }
                }
            }

            // release after a successful run.
            release();
        }
    }

    /**
     * Gets the next wait object that will run, first by highest priority, then
     * by acquire order.
     *
     * @return The next wait object that will get to run.
     */
    private WaitObject getNextWaitObjectToStart()
    {
        // Peek leaves the head in place. The caller removes it only once it decides to run it.
        WaitObject next = m_waitObjects.peek();

        // if the priority of the thread is lower than the current base priority
        // then don't run it.
        if ((next != null)
                && (next.m_priority.compareTo(m_priorityLevel) < 0))
        {
            // A waiter below the current level is not started even if the lock is free. It waits
            // until setPriorityLevel lowers the level.
            next = null;
        }

        return next;
    }

    // must be in lock.
    /**
     * Run the next waiting thread if the priority permits.
     */
    private void unblockNextThreadIfAppropriate()
    {
        // no need to do anything if we are already in a critical section.
        writeDebug("unblockNextThreadIfAppropriate Queue size is %s",
                m_waitObjects.size());

        if (m_InCriticalSection == 0)
        {
            writeDebug(
                    "unblockNextThreadIfAppropriate No critical section");

            // getNext gets the head without removing it.
            WaitObject obj = getNextWaitObjectToStart();

            if (obj != null)
            {
                writeDebug(
                        "unblockNextThreadIfAppropriate will notify WaitObject for '%s'",
                        obj.m_thread.getName());

                // This sleeps in 10 ms steps while holding m_lock, so every acquire, release and
                // setPriorityLevel blocks until the target thread is WAITING.
                waitForThreadToEnterWaitingState(obj);

                // The count is raised before notify so an acquire arriving in the meantime sees
                // the lock as held and queues, rather than running ahead of the woken thread.
                m_waitObjects.remove(obj);

                // in this case as we are unblocking a thread this is regarded
                // as a critical section without which a thread could still slip
                // through before the head of the queue comes back to the front.
                m_InCriticalSection++;

                // something is waiting to run so wake him or her up.
                synchronized (obj)
                {
                    writeDebug(
                            "unblockNextThreadIfAppropriate notifying wait object");
                    obj.notify();
                }
            }
        }
        else
        {
            writeDebug(
                    "unblockNextThreadIfAppropriate Currently in critical section so no work done..");
        }
    }

    /**
     * This polls the thread state until it is WAITING, so the notify that follows reaches a thread
     * that has already called wait(), or until the thread has given up its wait.
     */
    private void waitForThreadToEnterWaitingState(WaitObject obj)
    {
        // Ensure the thread has entered the wait.
        Thread.State state = obj.m_thread.getState();

        while ((state != Thread.State.WAITING) && !obj.m_abandoned)
        {
            try
            {
                writeDebug(
                        "unblockNextThreadIfAppropriate Thread in state %s. Waiting for thread to enter WAITING state.",
                        state);
                Thread.sleep(10);

                state = obj.m_thread.getState();

            }
            catch (InterruptedException e)
            {
                Utils.amAssert(false,
                        "Unexpected interrupted exception in LogonMutex.release");
            }
        }
    }

    private void writeDebug(String msg, Object... arg)
    {
        if (m_debugMode)
        {
            Utils.amLog(msg, arg);
        }
    }
}
