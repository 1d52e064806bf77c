/*
 * Builds the MDM operation objects and keeps the enrolled ones in enrolledOpMap under
 * htcExecutorLock. Each result that arrives through a result_ callback goes to every enrolled
 * operation of the matching kind that has started its low-level work and has no result yet.
 * startExecutor must run first: it opens the real device-policy interface unless simulation is
 * configured, and it creates the main single-thread executor and the housekeeper. Until then the
 * housekeeper is null and no sweep can be scheduled. While operations stay enrolled, a one-shot
 * task every five seconds lets each of them sweep and then schedules itself again. Remembered
 * account addresses live in a private SharedPreferences string set, which is read and written
 * without the lock.
 */
package com.tellelin.htcmdm;

import android.app.admin.HtcIfDevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.htc.app.admin.VpnConfigInfo;
import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_EasAccountAdd;
import com.tellelin.htcmdm.op.Op_EasAccountDelete;
import com.tellelin.htcmdm.op.Op_EncryptSdCards;
import com.tellelin.htcmdm.op.Op_GetActiveSyncDeviceId;
import com.tellelin.htcmdm.op.Op_GetHtcMdmIfaceVersion;
import com.tellelin.htcmdm.op.Op_GetXYZ;
import com.tellelin.htcmdm.op.Op_SetXYZ;
import com.tellelin.htcmdm.op.Op_VpnPPTP_Add;
import com.tellelin.htcmdm.op.Op_VpnPPTP_Low_Add;
import com.tellelin.htcmdm.op.Op_Vpn_DeleteByConfigId;
import com.tellelin.htcmdm.op.Op_Vpn_GetByConfigId;
import com.tellelin.htcmdm.op.Op_WipeAllSdCards;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the HTC MDM operations: builds them, keeps the ones being performed (enrolledOpMap), pushes them
 * along on its own thread, routes the results that the HTC device-admin broadcast brings to the operation
 * waiting for them, and sweeps the enrolled operations while any are left.
 */
public class ZpHtcMdmExecutor implements IZpHtcMdmExecutor {

	/**
	 * startExecutor sets RUNNING or FAILED_TO_START; NOT_STARTED holds until it runs.
	 */
	public enum ExecutorSubState { NOT_STARTED, RUNNING, SHUT_DOWN, FAILED_TO_START }

	/**
	 * Name of the private preferences file whose string set under KEY_EAS_ACCOUNTS holds the
	 * addresses passed to rememberEasAccount.
	 */
	static final String PREFS_EAS_ACCOUNTS = "htcMdmEasAccounts";
	static final String KEY_EAS_ACCOUNTS = "emailAddresses";
	/**
	 * Delay before each sweep. Every sweep is a one-shot schedule, so the next delay counts from
	 * the moment the finished sweep schedules again, not at a fixed rate.
	 */
	static final long HOUSEKEEPER_PERIOD_SECONDS = 5;

	public final ZpHtcMdmExecutorPreferences prefs;
	public final Logger logger = Logger.getLogger("htcmdm.ZpHtcMdmExecutor");
	public final Logger loggerOtherThread = Logger.getLogger("htcmdm.ZpHtcMdmExecutor.caller");
	/**
	 * Held around every access to enrolledOpMap and sweepScheduled in this class and around the
	 * cached id write. Being reentrant, it can be taken again by a thread that already holds it.
	 */
	public final Lock htcExecutorLock = new ReentrantLock();
	public final Map<String, OpImpl> enrolledOpMap = new HashMap<String, OpImpl>();
	public int nextOpNameSerialNumber = 0;
	/**
	 * Last non-null id delivered to result_getActiveSyncId; a null result leaves the previous
	 * value in place.
	 */
	public String knownAndCachedActiveSyncId = null;
	public ExecutorService underlyingMainExecutor = null;
	public HtcIfDevicePolicyManager realHtcMdmIface = null;
	/**
	 * Volatile because startExecutor writes it on the caller's thread while other threads may read
	 * it.
	 */
	public volatile ExecutorSubState subState = ExecutorSubState.NOT_STARTED;

	/**
	 * Read by getExecutorState and isInErrorState from any thread, hence volatile.
	 */
	private volatile ExecutorState state = ExecutorState.SETUP;
	private ScheduledExecutorService housekeeper = null;
	/**
	 * True while a sweep task is pending, so at most one is queued at a time.
	 */
	private boolean sweepScheduled = false;

	public ZpHtcMdmExecutor(ZpHtcMdmExecutorPreferences prefs) {
		this.prefs = prefs;
	}

	/** opens the HTC interface (unless simulating) and starts the executor thread */
	public void startExecutor(Context context) {
		try {
			// In simulation no real interface is opened, and realHtcMdmIface stays null.
			if (prefs.supportSimulationOfHtcMdmApi) {
				if (prefs.purgeFileBasedInteractionTestDirAtStartup && prefs.fileBasedInteractionTestDirName != null) {
					File[] files = new File(prefs.fileBasedInteractionTestDirName).listFiles();
					if (files != null) {
						for (File f : files) {
							// Only files with this prefix are purged; a failed delete is logged
							// and startup goes on.
							if (f.getName().startsWith("NfwHtcMdm_") && !f.delete()) {
								logger.w("could not purge " + f);
							}
						}
					}
				}
			} else {
				// A failure here, including a LinkageError when the class or its methods cannot be
				// resolved, is caught below and ends in ERROR_LAUNCH_FAILED rather than
				// propagating.
				realHtcMdmIface = new HtcIfDevicePolicyManager(context);
			}
			underlyingMainExecutor = Executors.newSingleThreadExecutor();
			housekeeper = Executors.newSingleThreadScheduledExecutor();
			// Both states turn RUNNING only after both executors exist.
			subState = ExecutorSubState.RUNNING;
			state = ExecutorState.RUNNING;
		} catch (Exception | LinkageError e) {
			logger.e("could not start the HTC MDM executor", e);
			subState = ExecutorSubState.FAILED_TO_START;
			state = ExecutorState.ERROR_LAUNCH_FAILED;
		}
	}

	@Override
	public ExecutorState getExecutorState() {
		return state;
	}

	@Override
	public boolean isInErrorState() {
		// SETUP and RUNNING are not errors.
		return state == ExecutorState.ERROR_LAUNCH_FAILED || state == ExecutorState.ERROR_UNKNOWN;
	}

	/** while operations are enrolled, lets each of them sweep every few seconds */
	public void ensureHousekeeperWillSweepIfNecessary() {
		htcExecutorLock.lock();
		try {
			// Nothing is scheduled when a sweep is already pending, when nothing is enrolled, or
			// when startExecutor has not created the housekeeper.
			if (sweepScheduled || enrolledOpMap.isEmpty() || housekeeper == null) {
				return;
			}
			sweepScheduled = true;
			// One-shot task: sweep calls back into this method, so the chain stops by itself once
			// enrolledOpMap is empty.
			housekeeper.schedule(new Runnable() {
				@Override
				public void run() {
					sweep();
				}
			}, HOUSEKEEPER_PERIOD_SECONDS, TimeUnit.SECONDS);
		} finally {
			htcExecutorLock.unlock();
		}
	}

	private void sweep() {
		List<OpImpl> ops;
		htcExecutorLock.lock();
		try {
			// Cleared first so the call at the end of sweep can queue the next sweep.
			sweepScheduled = false;
			// Snapshot taken under the lock, so housekeeperSweep runs without holding it and
			// operations may leave the map meanwhile without disturbing this loop.
			ops = new ArrayList<OpImpl>(enrolledOpMap.values());
		} finally {
			htcExecutorLock.unlock();
		}
		for (OpImpl op : ops) {
			op.housekeeperSweep();
		}
		// Re-arms the housekeeper only while some operation is still enrolled.
		ensureHousekeeperWillSweepIfNecessary();
	}

	/** the enrolled operations of one kind that have started their low-level work */
	private <T extends OpImpl> List<T> waiting(Class<T> kind) {
		List<T> found = new ArrayList<T>();
		htcExecutorLock.lock();
		try {
			for (OpImpl op : enrolledOpMap.values()) {
				// Only operations that started low-level work and have no results yet qualify. One
				// whose lowLevelWorkResultsAvailable is already true is skipped, so a late second
				// result does not reach it.
				if (kind.isInstance(op) && op.haveInitiatedLowLevelWork && !op.lowLevelWorkResultsAvailable) {
					found.add(kind.cast(op));
				}
			}
		} finally {
			htcExecutorLock.unlock();
		}
		// An empty list is still returned, and the caller's loop then does nothing.
		if (found.isEmpty()) {
			logger.w("no operation " + kind.getSimpleName() + " waits for this result");
		}
		return found;
	}

	// ---- OpFactory

	@Override
	public Op_GetHtcMdmIfaceVersion createOp_GetHtcMdmIfaceVersion() {
		// Each create call builds a new operation tied to this executor.
		return new OpImpl_GetHtcMdmIfaceVersion(this);
	}

	@Override
	public Op_EncryptSdCards createOp_EncryptSdCards() {
		return new OpImpl_EncryptSdCards(this);
	}

	@Override
	public Op_WipeAllSdCards createOp_WipeAllSdCards() {
		return new OpImpl_WipeAllSdCards(this);
	}

	@Override
	public Op_GetActiveSyncDeviceId createOp_GetActiveSyncDeviceId() {
		return new OpImpl_GetActiveSyncDeviceId(this);
	}

	@Override
	public Op_EasAccountDelete createOp_EasAccountDelete() {
		return new OpImpl_EasAccountDelete(this);
	}

	@Override
	public Op_EasAccountAdd createOp_EasAccountAdd() {
		return new OpImpl_EasAccountAdd(this);
	}

	@Override
	public Op_Vpn_DeleteByConfigId createOp_Vpn_DeleteByConfigId() {
		return new OpImpl_Vpn_DeleteByConfigId(this);
	}

	@Override
	public Op_Vpn_GetByConfigId createOp_Vpn_GetByConfigId() {
		return new OpImpl_Vpn_GetByConfigId(this);
	}

	@Override
	public Op_VpnPPTP_Add createOp_VpnPPTP_Add() {
		return new OpImpl_VpnPPTP_Add(this);
	}

	@Override
	public Op_VpnPPTP_Low_Add createOp_VpnPPTP_Low_Add() {
		return new OpImpl_VpnPPTP_Low_Add(this);
	}

	@Override
	public Op_SetXYZ createOp_SetXYZ() {
		return new OpImpl_SetXYZ(this);
	}

	@Override
	public Op_GetXYZ createOp_GetXYZ() {
		return new OpImpl_GetXYZ(this);
	}

	// ---- RealResultSinkForOp: results from the HTC device-admin broadcast

	@Override
	public void result_getActiveSyncId(String activeSyncId) {
		htcExecutorLock.lock();
		try {
			// A null id does not erase the cached one.
			if (activeSyncId != null) {
				knownAndCachedActiveSyncId = activeSyncId;
			}
		} finally {
			htcExecutorLock.unlock();
		}
		// Every waiting operation of this kind gets the same id, and it counts as a success only
		// when the id is non-null.
		for (OpImpl_GetActiveSyncDeviceId op : waiting(OpImpl_GetActiveSyncDeviceId.class)) {
			op.activeSyncDeviceId = activeSyncId;
			op.adviseLowLevelWorkIsDone(activeSyncId != null);
		}
	}

	@Override
	public void result_easAccountDelete(int code) {
		for (OpImpl_EasAccountDelete op : waiting(OpImpl_EasAccountDelete.class)) {
			// The raw code is stored and the work marked done with true whatever the code is;
			// reading the code is left to the operation.
			op.rawResult = code;
			op.adviseLowLevelWorkIsDone(true);
		}
	}

	@Override
	public void result_easAccountAdd(int code) {
		for (OpImpl_EasAccountAdd op : waiting(OpImpl_EasAccountAdd.class)) {
			op.rawResult = code;
			op.adviseLowLevelWorkIsDone(true);
		}
	}

	@Override
	public void result_wipeAllSdCards(int code, String cardConditions) {
		for (OpImpl_WipeAllSdCards op : waiting(OpImpl_WipeAllSdCards.class)) {
			// PerSdCardInfo is an inner class, so it is created through the operation instance.
			// The result is queued rather than completing the operation, and queuePushAlong lets
			// the operation process it.
			OpImpl_WipeAllSdCards.PerSdCardInfo info = op.new PerSdCardInfo();
			info.rawResult = code;
			info.partition = cardConditions;
			// The add synchronizes on the queue itself, matching any other code that locks the
			// same list.
			synchronized (op.queuedPerSdCardInfo) {
				op.queuedPerSdCardInfo.add(info);
			}
			op.queuePushAlong();
		}
	}

	@Override
	public void result_vpnAddLow(int code) {
		for (OpImpl_VpnPPTP_Low_Add op : waiting(OpImpl_VpnPPTP_Low_Add.class)) {
			op.rawResult = code;
			op.adviseLowLevelWorkIsDone(true);
		}
	}

	@Override
	public void result_getVpnInfoByConfigId(int code, VpnConfigInfo info) {
		for (OpImpl_Vpn_GetByConfigId op : waiting(OpImpl_Vpn_GetByConfigId.class)) {
			op.rawResultCode = code;
			op.resultInfo = info;
			op.adviseLowLevelWorkIsDone(true);
		}
	}

	@Override
	public void result_deleteVpnInfoByConfigId(int code, VpnConfigInfo info) {
		for (OpImpl_Vpn_DeleteByConfigId op : waiting(OpImpl_Vpn_DeleteByConfigId.class)) {
			op.rawResultCode = code;
			op.resultInfo = info;
			op.adviseLowLevelWorkIsDone(true);
		}
	}

	// ---- EasAccountTracker: the Exchange accounts this agent added, kept for the wipe

	private static SharedPreferences easPrefs(Context context) {
		// MODE_PRIVATE keeps the file to this app.
		return context.getSharedPreferences(PREFS_EAS_ACCOUNTS, Context.MODE_PRIVATE);
	}

	@Override
	public void rememberEasAccount(Context context, String emailAddress) {
		// The set returned by getStringSet must not be modified, so it is copied before the
		// address is added; a duplicate address leaves the set unchanged.
		Set<String> known = new HashSet<String>(easPrefs(context).getStringSet(KEY_EAS_ACCOUNTS, new HashSet<String>()));
		known.add(emailAddress);
		// apply writes the new set asynchronously.
		easPrefs(context).edit().putStringSet(KEY_EAS_ACCOUNTS, known).apply();
	}

	/** deletes, one operation each, every Exchange account remembered, then forgets them */
	@Override
	public void deleteAllRememberedEasAccounts(Context context) {
		Set<String> known = easPrefs(context).getStringSet(KEY_EAS_ACCOUNTS, new HashSet<String>());
		for (String emailAddress : new ArrayList<String>(known)) {
			// Each remembered address gets its own delete operation. The outcome of perform is not
			// checked, and the key is removed afterwards whatever happened.
			Op_EasAccountDelete op = createOp_EasAccountDelete();
			op.setParm_EmailAddress(emailAddress);
			op.perform();
		}
		easPrefs(context).edit().remove(KEY_EAS_ACCOUNTS).apply();
	}

	@Override
	public void logRememberedEasAccounts(Context context) {
		Set<String> known = easPrefs(context).getStringSet(KEY_EAS_ACCOUNTS, new HashSet<String>());
		// The count is logged at info level and the addresses only at debug level.
		logger.i("remembered Exchange accounts: " + known.size());
		for (String emailAddress : known) {
			logger.d("  " + emailAddress);
		}
	}
}
