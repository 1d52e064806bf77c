/*
 * Pushes account, Bluetooth and application allow and deny lists into Samsung Knox policy objects.
 * Each method gets a policy object, from the device's EnterpriseDeviceManager or, where
 * isContainer is set, from the first Knox container. It first clears existing entries, then
 * applies each non-empty input list in a fixed order, additions before removals. Each applied call
 * overwrites one local success flag. The returned boolean therefore reflects only the last list
 * actually applied, and is false when every input list was empty.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;

public class BlackWithList {

	final static Logger logger = Logger.getLogger("BlackWithList");

	/**
	 * Each type and list pair targets one of eight account lists: the addition or removal list,
	 * black or white, with accounts added to it or removed from it. Every list argument must be
	 * non-null because isEmpty is called on each one. The method throws before touching any policy
	 * when the required API level is below 14. On the container path, an empty container list
	 * makes get(0) throw.
	 */
	public static boolean configueAccount(Context context,
			String addBlackAccountType, ArrayList<String> addBlackAccounts,
			String addWhiteAccountType, ArrayList<String> addWhiteAccounts,
			String addRemoveBlackAccountType,
			ArrayList<String> addRemoveBlackAccount,
			String addRemoveWhiteAccountType,
			ArrayList<String> addRemoveWhiteAccount,
			String removeAddWhiteAccountType,
			ArrayList<String> removeAddWhiteAccount,
			String removeAddBlackAccountType,
			ArrayList<String> removeAddBlacAccount,
			String removeRemoveWhiteAccountType,
			ArrayList<String> removeRemoveWhiteAccount,
			String removeRemoveBlackAccountType,
			ArrayList<String> removeRemoveBlackAccount, boolean isContainer)
			throws Exception {

		DeviceAccountPolicy dap = null;

		// Stays false when all eight lists are empty, because no policy call assigns it.
		boolean success = false;
		if (isContainer) {
			// The container path gates on the Knox API level, while the device path below gates on
			// the SDK version; both use the threshold 14.
			if (Version.getKnoxAPILevel(context) < 14) {
				throw new Exception("Knox API < 2.3");
			}

			// Only the first container returned by getContainers is configured; any further
			// containers are left untouched.
			KnoxContainerManager knoxCoontainerManager = EnterpriseKnoxManager
					.getInstance(context).getKnoxContainerManager(
							KnoxContainerManager.getContainers().get(0));
			dap = knoxCoontainerManager.getDeviceAccountPolicy();
		} else {
			if (Version.getSdkVersionInt(context) < 14) {
				throw new Exception("MDM API < 5.3");
			}
			EnterpriseDeviceManager edm = EnterpriseDeviceManager
					.getInstance(context);
			dap = edm.getDeviceAccountPolicy();
		}
		// Clearing covers every supported account type, not just the types passed in, and also
		// clears the plain addition and removal lists. Each call is therefore a full replacement
		// of the account lists rather than an incremental update.
		String[] supportedAccountTypes = dap.getSupportedAccountTypes();
		for (String s : supportedAccountTypes) {
			dap.clearAccountsFromAdditionBlackList(s);
			dap.clearAccountsFromAdditionList(s);
			dap.clearAccountsFromAdditionWhiteList(s);

			dap.clearAccountsFromRemovalBlackList(s);
			dap.clearAccountsFromRemovalList(s);
			dap.clearAccountsFromRemovalWhiteList(s);
		}
		// add
		if (!addBlackAccounts.isEmpty()) {
			// All accounts in one list share the single type string passed with it, so accounts of
			// different types need separate calls.
			success = dap.addAccountsToAdditionBlackList(addBlackAccountType,
					addBlackAccounts);
			logger.d("addAccountsToAdditionBlackList : " + success);
		}

		if (!addWhiteAccounts.isEmpty()) {
			success = dap.addAccountsToAdditionWhiteList(addWhiteAccountType,
					addWhiteAccounts);
			logger.d("addAccountsAddWhiteList : " + success);
		}

		if (!addRemoveBlackAccount.isEmpty()) {
			success = dap.addAccountsToRemovalBlackList(
					addRemoveBlackAccountType, addRemoveBlackAccount);
			logger.d("addAccountsAddWhiteList : " + success);
		}

		if (!addRemoveWhiteAccount.isEmpty()) {
			success = dap.addAccountsToRemovalWhiteList(
					addRemoveWhiteAccountType, addRemoveWhiteAccount);
			logger.d("addAccountsRemoveWhiteList : " + success);
		}

		// remove
		if (!removeAddBlacAccount.isEmpty()) {
			// Removals run only after all four additions, so an account named in both an add list
			// and the matching remove list is added first and then removed.
			success = dap.removeAccountsFromAdditionBlackList(
					removeAddBlackAccountType, removeAddBlacAccount);
			logger.d("removeAccountsAddBlackList : " + success);
		}

		if (!removeAddWhiteAccount.isEmpty()) {
			success = dap.removeAccountsFromAdditionWhiteList(
					removeAddWhiteAccountType, removeAddWhiteAccount);
			logger.d("removeAccountsAddWhiteList : " + success);
		}

		if (!removeRemoveBlackAccount.isEmpty()) {
			success = dap.removeAccountsFromRemovalBlackList(
					removeRemoveBlackAccountType, removeRemoveBlackAccount);
			logger.d("removeAccountsRemoveBlackList : " + success);
		}

		if (!removeRemoveWhiteAccount.isEmpty()) {
			success = dap.removeAccountsFromRemovalWhiteList(
					removeRemoveWhiteAccountType, removeRemoveWhiteAccount);
			logger.d("removeAccountsRemoveWhiteList : " + success);
		}

		// Example: the addition blacklist call returns true and the removal whitelist call then
		// returns false, so false is returned. If only the addition blacklist was non-empty and it
		// returned true, true is returned.
		return success;
	}

	/**
	 * Always works on the device-wide Bluetooth policy; there is no container path. The parameter
	 * order (UUID lists first, white before black in the removals) differs from the order of the
	 * calls below. The calls run in this order: device black, device white, UUID black, UUID
	 * white, first for additions and then for removals. No list argument may be null.
	 */
	public static boolean configureBlueTouth(Context context,
			ArrayList<String> addUuidBlackList,
			ArrayList<String> addUuidWhiteList,
			ArrayList<String> removeUuidWhiteList,
			ArrayList<String> removeUuidBlackList,
			ArrayList<String> addDeviceBlackList,
			ArrayList<String> addDeviceWhiteList,
			ArrayList<String> removeDeviceWhiteList,
			ArrayList<String> removeDeviceBlackList) {
		boolean success = false;
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(
				context);
		// The six clears that follow run on every call, even with all inputs empty. Eight empty
		// lists therefore leave these Bluetooth lists emptied and return false.
		BluetoothPolicy bluetoothPolicy = edm.getBluetoothPolicy();

		// clear
		bluetoothPolicy.clearBluetoothDevicesFromBlackList();
		bluetoothPolicy.clearBluetoothDevicesFromList();
		bluetoothPolicy.clearBluetoothDevicesFromWhiteList();

		bluetoothPolicy.clearBluetoothUUIDsFromBlackList();
		bluetoothPolicy.clearBluetoothUUIDsFromList();
		bluetoothPolicy.clearBluetoothUUIDsFromWhiteList();

		// add
		if (!addDeviceBlackList.isEmpty()) {
			success = bluetoothPolicy
					.addBluetoothDevicesToBlackList(addDeviceBlackList);
			logger.d("addDevicesBlackList : " + success);
		}

		if (!addDeviceWhiteList.isEmpty()) {
			success = bluetoothPolicy
					.addBluetoothDevicesToWhiteList(addDeviceWhiteList);
			logger.d("addDevicesWhiteList : " + success);
		}

		if (!addUuidBlackList.isEmpty()) {
			success = bluetoothPolicy
					.addBluetoothUUIDsToBlackList(addUuidBlackList);
			logger.d("addUuidsBlackList : " + success);
		}

		if (!addUuidWhiteList.isEmpty()) {
			success = bluetoothPolicy
					.addBluetoothUUIDsToWhiteList(addUuidWhiteList);
			logger.d("addUuidsWhiteList : " + success);
		}

		// remove
		if (!removeDeviceBlackList.isEmpty()) {
			success = bluetoothPolicy
					.removeBluetoothDevicesFromBlackList(removeDeviceBlackList);
			logger.d("removeDevicesBlackList : " + success);
		}

		if (!removeDeviceWhiteList.isEmpty()) {
			success = bluetoothPolicy
					.removeBluetoothDevicesFromWhiteList(removeDeviceWhiteList);
			logger.d("removeDevicesWhiteList : " + success);
		}

		if (!removeUuidBlackList.isEmpty()) {
			success = bluetoothPolicy
					.removeBluetoothUUIDsFromBlackList(removeUuidBlackList);
			logger.d("removeUuidsBlackList : " + success);
		}

		if (!removeUuidWhiteList.isEmpty()) {
			success = bluetoothPolicy
					.removeBluetoothUUIDsFromWhiteList(removeUuidWhiteList);
			logger.d("removeUuidsWhiteList : " + success);
		}

		return success;
	}

	/**
	 * isContainer decides which half of the arguments is read. The container path uses only the
	 * four package lists and ignores the notification lists. The device path uses only the four
	 * notification lists and ignores the package lists.
	 */
	public static boolean configureApplication(Context context,
			ArrayList<String> addPackageBlackList,
			ArrayList<String> addPackageWhiteList,
			ArrayList<String> removePackageBlackList,
			ArrayList<String> removePackageWhiteList,
			ArrayList<String> addNotifPackageBlackList,
			ArrayList<String> addNotifPackageWhiteList,
			ArrayList<String> removeNotifPackageBlackList,
			ArrayList<String> removeNotifPackageWhiteList, boolean isContainer) {
		boolean success = false;
		ApplicationPolicy appPolicy = null;
		if (isContainer) {
			KnoxContainerManager knoxContainerManager = EnterpriseKnoxManager
					.getInstance(context).getKnoxContainerManager(
							KnoxContainerManager.getContainers().get(0));
			// Only clearAppPackageNameFromList is cleared on this path before the per-package
			// calls.
			appPolicy = knoxContainerManager.getApplicationPolicy();

			// clear
			appPolicy.clearAppPackageNameFromList();

			// add
			if (!addPackageBlackList.isEmpty()) {
				// Packages are applied one at a time, and each result overwrites success. Example:
				// with ["a","b"], where "a" returns true and "b" returns false, success is false
				// after this loop unless a later call sets it again.
				for (String s : addPackageBlackList) {
					success = appPolicy.addAppPackageNameToBlackList(s);
					logger.d("addAppPackageNameToBlackList : " + success);
				}
			}
			// add
			if (!addPackageWhiteList.isEmpty()) {
				for (String s : addPackageWhiteList) {
					success = appPolicy.addAppPackageNameToWhiteList(s);
					logger.d("addAppPackageNameToWhiteList : " + success);
				}
			}
			// remove
			if (!removePackageBlackList.isEmpty()) {
				for (String s : removePackageBlackList) {
					success = appPolicy.removeAppPackageNameFromBlackList(s);
					logger.d("removeAppPackageNameFromBlackList : " + success);
				}
			}
			// remove
			if (!removePackageWhiteList.isEmpty()) {
				for (String s : removePackageWhiteList) {
					success = appPolicy.removeAppPackageNameFromWhiteList(s);
					logger.d("removeAppPackageNameFromWhiteList : " + success);
				}
			}

		} else {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager
					.getInstance(context);
			// On the device path, the notification list is cleared, then each whole list is passed
			// in one call, unlike the per-package loops in the container branch.
			appPolicy = edm.getApplicationPolicy();

			// clear
			appPolicy.clearPackagesFromNotificationList();
			// add
			if (!addNotifPackageBlackList.isEmpty()) {
				success = appPolicy
						.addPackagesToNotificationBlackList(addNotifPackageBlackList);
				logger.d("addAppNotifPackageNameToBlackList : " + success);
			}
			// add
			if (!addNotifPackageWhiteList.isEmpty()) {
				success = appPolicy
						.addPackagesToNotificationWhiteList(addNotifPackageWhiteList);
				logger.d("addAppNotifPackageNameToWhiteList : " + success);
			}
			// remove
			if (!removeNotifPackageBlackList.isEmpty()) {
				success = appPolicy
						.removePackagesFromNotificationBlackList(removeNotifPackageBlackList);
				logger.d("removeAppNotifPackageNameFromBlackList : " + success);
			}
			// remove
			if (!removeNotifPackageWhiteList.isEmpty()) {
				success = appPolicy
						.removePackagesFromNotificationWhiteList(removeNotifPackageWhiteList);
				logger.d("removeAppPackageNameFromWhiteList : " + success);
			}
		}

		return success;
	}

}
