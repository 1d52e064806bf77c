package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_WipeAllSdCards;
import com.tellelin.htcmdm.opresult.OpResult_WipeAllSdCards;

import java.util.ArrayList;
import java.util.Date;

/**
 * Wipes every SD card. Per-partition results arrive in a queue in unknown number, so completion is
 * judged by silence after the latest partition.
 */
class OpImpl_WipeAllSdCards extends OpImpl implements
	Op_WipeAllSdCards,
	OpResult_WipeAllSdCards
{



	// a 'timeout' mechanism is used, but it is different from that used in 'super'. the basic reason for this is
	// that the number of SD cards can vary (and periodicity, although that is of secondary importance).
	public final int MAX_STANDARD_EXPECTED_NUMBER_OF_SD_CARDS = 2;
	/**
	 * Seconds without a new partition result before the low-level work is declared done.
	 */
	public final int MAX_EXPECTED_DELAY_TO_WIPE_SD_CARD = 60;
	/**
	 * Overall limit in seconds, handed to timeoutSeconds in the constructor.
	 */
	public final int DEFAULT_TIMEOUT = 420; // 420 seconds == 7 mins

	/**
	 * Null until the first partition is processed; the silence timeout cannot fire before then.
	 */
	public Date timeLastPartitionReceived = null;

	// the whole intelligent timeout mechanism is triggered by partitions coming in, and does not show up until then.
	boolean processedLowLevelSimulatedOperationResult = false;
	ArrayList<PerSdCardInfo> processedPerSdCardInfo = new ArrayList<PerSdCardInfo>();
	/**
	 * Final because it is also the lock guarding its own contents.
	 */
	final ArrayList<PerSdCardInfo> queuedPerSdCardInfo = new ArrayList<PerSdCardInfo>();

	public int numSdCardWipeSuccesses = 0;
	public int numSdCardWipeFailures = 0;
	
	boolean wipesWereSuccessful = false;
	String errorCondition = null;
	String cardConditions = null;
	


	/**
	 * Not open to public.
	 */
	OpImpl_WipeAllSdCards(ZpHtcMdmExecutor mdmExec) {
		super(mdmExec);

		this.timeoutSeconds = this.DEFAULT_TIMEOUT;
	}



	@Override 
	public final boolean checkWhetherReadyToPerform() {
		return true; // the operation takes no parameters
	}



	@Override 
	public final OpResult_WipeAllSdCards perform() {
		return ((OpResult_WipeAllSdCards) super.perform());
	}



	/**
	 * We need some sweeping since we are not sure whether we will get partitions back or not.
	 */
	@Override
	public void housekeeperSweep() {
		// In production the sweep keeps pushing, so the silence timeout is checked even when no
		// partition arrives.
		if( ! (this.mdmExec.prefs.supportSimulationOfHtcMdmApi) ) {
			this.queuePushAlong(); // we use slightly different logic in here.
		}
	}



	@Override 
	public final void pushAlongInner() {
		this.initiateLowLevelOperationIfNotDoneAlready(); // part of the logic because is used below

		// this operation should not touch the DPM during simulation-mode.
		if( (this.mdmExec.prefs.supportSimulationOfHtcMdmApi) ) {
			// Queued partitions are ignored in simulation; the outcome is just
			// lowLevelOperationSucceeded().
			if( !(this.processedLowLevelSimulatedOperationResult) ) {
				// the presence of partition infos here will end up being ignored.
				this.initiateLowLevelOperationIfNotDoneAlready();

				if( this.lowLevelOperationResultIsAvailable() ) {
					this.processedLowLevelSimulatedOperationResult = true;
					this.endOperation(this.lowLevelOperationSucceeded());
				}
			}
			else {
				this.endOperation(false);
			}

			return; // *very* important we do not do much else!
		}

		// but if we are *not* in simulation-mode (production, we assume) then great, we can do more work.

		ArrayList<PerSdCardInfo> pushAlong = null;

		// Copy and clear under the lock, so each queued entry is processed exactly once and the
		// lock is not held during logging.
		synchronized( this.queuedPerSdCardInfo ) {
			pushAlong = (ArrayList<PerSdCardInfo>) this.queuedPerSdCardInfo.clone();
			this.queuedPerSdCardInfo.clear();
		}
		

		for( PerSdCardInfo eachPushAlong : pushAlong ) {
			this.mdmExec.logger.i("interpreting result of wipe-all-sd-cards, for a particular partition");

			this.mdmExec.logger.i("contacted HtcIfDevicePolicyManager to wipe-all-sd-cards, got one result [" +
				eachPushAlong.rawResult +
				"], partition [" +
				eachPushAlong.partition +
				"]");

			// all of these present though, even though not all of them will be checked in/utilized here.
			// because it is useful info to have, so that people do not get confused when seeing this result,
			// when they compare it to other (potentially HTC SDK) sources of info re monitoring a call made
			// to 'ZpHtcMdmExecutor'.

			this.mdmExec.logger.d("  will check against condition 'DPM_ERROR_WIPE_SD_CARD_SUCCESS'  [0]");
			this.mdmExec.logger.d("  will check against condition 'DPM_ERROR_SD_CARD_NOT_FOUND'     [-100]");
			this.mdmExec.logger.d("  will check against condition 'DPM_ERROR_SD_CARD_OTHERS'        [-101]");
			this.mdmExec.logger.d("  will check against condition '-103' from the *future API*      [-103]");

			// if there is any error anywhere in here then it marks the entire operation as having failed.

			if( 0 == eachPushAlong.rawResult ) {
				this.mdmExec.logger.i("wipe-all-sd-cards operation succeeded for partition [" +
					eachPushAlong.partition +
					"]");
				eachPushAlong.wipeWasSuccessful = true;
				this.numSdCardWipeSuccesses++;
			}
			else if( -100 == eachPushAlong.rawResult ) {
				this.mdmExec.logger.e("wipe-all-sd-cards operation 'failed', claim is that no SD card found "+
					"for 'partition' [" +
					eachPushAlong.partition +
					"], will treat though as 'success'");
				eachPushAlong.errorCondition = "wipe_sd_card_failed_but_succeeded_with_missing_sd_card";
				this.numSdCardWipeSuccesses++;
			}
			else if( -101 == eachPushAlong.rawResult ) {
				this.mdmExec.logger.e("wipe-all-sd-cards operation failed, explicit claim is that there was some other error condition, "+
					"for partition [" +
					eachPushAlong.partition +
					"]");
				eachPushAlong.errorCondition = "wipe_sd_card_failed_with_explicit_other_error";
				this.numSdCardWipeFailures++;
			}
			else {
				this.mdmExec.logger.e("wipe-all-sd-cards operation failed, unknown result [" +
					eachPushAlong.rawResult +
					"], for partition [" +
					eachPushAlong.partition +
					"]");
				eachPushAlong.errorCondition = "wipe_sd_card_failed_with_uncategorized_other_error_" + eachPushAlong.rawResult;
				this.numSdCardWipeFailures++;
			}

			this.processedPerSdCardInfo.add(eachPushAlong);

			// Success needs at least one success and no failures. For example, 2 successes and 1
			// failure give false and "wipe_failures"; zero partitions also give false.
			this.wipesWereSuccessful = ( (this.numSdCardWipeSuccesses > 0) && (this.numSdCardWipeFailures == 0) );

			if( this.wipesWereSuccessful ) {
				this.errorCondition = null;
			}
			else {
				// obviously pretty generic, but you will have to navigate the granular details elsewhere
				this.errorCondition = "wipe_failures";
			}

			// Each entry is appended wrapped in underscores, e.g.
			// "_[partition=a,...]__[partition=b,...]_".
			if( null == this.cardConditions ) {
				this.cardConditions = "";
			}

			this.cardConditions = this.cardConditions + "_" + eachPushAlong.toString() + "_";

			this.timeLastPartitionReceived = new Date();
		}

		// the number of partitions is not known in advance, so once partitions have started coming in and nothing
		// further is heard for a while, the low-level work is treated as done.

		if( this.lowLevelOperationResultIsAvailable() ) {
			this.endOperation(this.wipesWereSuccessful);
		}
		else {
			boolean haveTimeoutForSdCardOps = false;
			Date currentDate = new Date();

			// after() skips the check if the clock reads earlier than the last receipt. Integer
			// division truncates, so 59,999 ms counts as 59 s and does not time out yet.
			if( (null != this.timeLastPartitionReceived) && currentDate.after(this.timeLastPartitionReceived) ) {
				if( ((currentDate.getTime() - this.timeLastPartitionReceived.getTime()) / 1000) >=
					(this.MAX_EXPECTED_DELAY_TO_WIPE_SD_CARD) ) {
					haveTimeoutForSdCardOps = true;
				}
			}

			if(haveTimeoutForSdCardOps) {
				// we send this to the method in super that will end the low-level operation, not the operation 
				// itself.
				this.adviseLowLevelWorkIsDone(true);
			}
		}
	}



	@Override 
	public final boolean getResult_WipesWereSuccessful() {
		return (this.wipesWereSuccessful);
	}



	public final void setResultInjected_WipesWereSuccessful(boolean value) {
		this.wipesWereSuccessful = value;
	}



	@Override 
	public final String getResult_ErrorCondition() {
		return (this.errorCondition);
	}
	


	public final void setResultInjected_ErrorCondition(String value) {
		this.errorCondition = value;
	}
	


	@Override 
	public final String getResult_CardConditions() {
		return (this.cardConditions);
	}
	


	public final void setResultInjected_CardConditions(String value) {
		this.cardConditions = value;
	}
	
	
	
	// result for a single partition.
	public class PerSdCardInfo {

		public String partition = null;
		/**
		 * Value before a result is stored; it shows in toString when no result was set.
		 */
		public int rawResult = -98764;
		public boolean wipeWasSuccessful = false;
		public String errorCondition = null;

		public PerSdCardInfo() { }

		@Override 
		public String toString() {
			return ("[partition=" + this.partition +
				",result=" + this.rawResult +
				",success=" + this.wipeWasSuccessful +
				",errorCondition=" + this.errorCondition +
				"]");
		}

	}



	@Override
	protected final void dumpResultsInner(String indentWith, Logger logger, boolean showSecrets) {
		logger.i(indentWith + "  error-condition :  " + this.errorCondition);
		if( null == this.errorCondition ) {
			logger.i(indentWith + "  wipes-successful:  " + this.wipesWereSuccessful);
		}
		logger.i(indentWith + "  card-conditions :  " + this.cardConditions);
	}



	@Override
	protected final void initiateLowLevelWork_Native() throws Exception {
		try {
			this.mdmExec.logger.i("initiating low-level native wipe-all-sd-cards operation");
			this.mdmExec.realHtcMdmIface.wipeAllSDcards();
		}
		catch(Exception ex) {
			this.mdmExec.logger.e("problems initiating low-level native wipe-all-sd-cards operation",ex);
			throw ex;
		}
	}



}
