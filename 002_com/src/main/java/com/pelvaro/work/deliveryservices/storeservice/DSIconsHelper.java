/*
 * Downloads store icons in parallel and saves them onto the matching application records. Apps are
 * grouped by image URL, so each distinct URL is downloaded once and the result is applied to every
 * app in that group. Results are handled in the order the downloads finish. Each app that gets an
 * icon is updated and saved. If any icon was stored, the apps grid on the current screen is
 * reloaded on the UI thread. The thread pool is shut down at the end.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import android.app.Activity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.storeservice.results.IconDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DSIconsHelper {

	private static final int THREAD_COUNT = 16;
	private static final int ICONDIMS = 48;
	
	public static void updateDSIcons(final DSClientExecutionContext executionContext,
			StoreServiceClient storeServiceClient,
			final AndroidDatabaseHelper databaseHelper,
			List<Application> apps) {
		// Each call creates its own pool of 16 threads, and the shutdownNow call at the end
		// releases it.
		ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);
		CompletionService<IconDownloadResult> completionService = new ExecutorCompletionService<IconDownloadResult>(
				executor);
		List<Future<IconDownloadResult>> downloadersTasks = new ArrayList<Future<IconDownloadResult>>();
		// Apps are keyed by image URL. For example, three apps that share one URL produce a single
		// download whose result covers all three. A TreeMap in natural order throws
		// NullPointerException on a null key, so m_dsImageUrl must be non-null.
		Map<String, List<Application>> appsByUrl = new TreeMap<String, List<Application>>();
		for (Application app : apps) {
			String targetStr = app.m_dsImageUrl;
			if (!appsByUrl.containsKey(targetStr)) {
				appsByUrl.put(targetStr, new ArrayList<Application>());
			}
			appsByUrl.get(targetStr).add(app);
			appsByUrl.put(targetStr, appsByUrl.get(targetStr));
		}

		try {
			// Falls back to 48 when there is no application context. Otherwise it uses the
			// appIconSize dimension in pixels.
			int imgSize = ICONDIMS; //informed default
			if (executionContext.getApplicationContext() != null)
				imgSize = executionContext.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.appIconSize);
			Set<Entry<String, List<Application>>> entries = appsByUrl
					.entrySet();
			for (Entry<String, List<Application>> element : entries) {
				Callable<IconDownloadResult> tmpUpdater;
				
				// If this throws DeliveryServicesException, no more downloads are submitted and
				// the catch below cancels the ones already queued.
				executionContext.throwIfCancelled();
				String key = element.getKey();
				tmpUpdater = new IconDownloader(executionContext,
						storeServiceClient, key, element.getValue(), imgSize);
				downloadersTasks.add(completionService.submit(tmpUpdater));
			}
			boolean shouldRefreshWebstoreUI = false;
			// Loops once per distinct URL, which matches the number of tasks submitted. take()
			// then returns the finished tasks in completion order, not submission order.
			for (int count = 0; count < entries.size(); count++) {
				try {
					
					executionContext.throwIfCancelled();
					
					Future<IconDownloadResult> task = completionService.take();
					IconDownloadResult result = task.get();
					// A null pngData means that download failed, and the apps in its group keep
					// their current icon.
					if (result.pngData != null) {
						for (Application app : result.apps) {
							// update the database
							app.m_icon = result.pngData;

							// The tracking flags are set only when the app has a MAM package,
							// download tracking is enabled, and the app is not a public store app.
							// The app is marked as installing only when the shared device status
							// is 0 and the app is not yet installed.
							if (app.m_mamPackage != null && WorkUtils.isAppDownloadTrackEnabled(executionContext.getApplicationContext())){
								if (!app.isPublicStoreApp()){
									if ( (SharedDevice.getStatus(Monitor.getAppContext()) == 0) 
											&& !app.m_isInstalled ){
										app.m_isInstalling = true;
									}
									app.m_iconDownloaded = true;
								}
							}
							shouldRefreshWebstoreUI=true;
							app.update();
						}
					} else {
						Logger.w("updateDSIcons",
								"Failed to download icon with url "
										+ result.imageBaseUrl);
					}
				} catch (ExecutionException e) {
					// A failed download is only printed, and the loop goes on to
					// the next result.
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and stops waiting, so any results not yet taken
					// are never applied.
					Thread.currentThread().interrupt();
					break;
				}
			}
			final Activity activity = ActivitiesManager.getInstance().getCurrentActivity();
			// The grid is refreshed only if at least one icon was stored and the current activity
			// is an AllInOneActivity.
			if (shouldRefreshWebstoreUI && activity != null && activity instanceof AllInOneActivity) {
				final WebstoreAndAppsGridFragment mFragment = ((AllInOneActivity)activity).getMyAppsFragment();
                activity.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						if (mFragment != null)
							mFragment.reloadGridContent();
					}
				});
			}
		} catch (DeliveryServicesException e) {
			e.printStackTrace();
			// cancel(true) also interrupts downloads that are already running.
			for (Future<IconDownloadResult> task : downloadersTasks) {
				task.cancel(true);
			}
		}
		// Stops any tasks still queued or running, for example after the interrupt break above.
		executor.shutdownNow();
	}
}
