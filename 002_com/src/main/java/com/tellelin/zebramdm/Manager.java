/*
 * Process-wide holder for an EMDK connection, and init must run first. init keeps the application
 * context, creates a single-thread scheduler and builds a cached Observable that opens EMDKManager
 * on that thread. Subscribers to getEmdkManager share one connection attempt and receive either
 * the opened manager or an error.
 */
package com.tellelin.zebramdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;

import java.util.concurrent.Executors;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class Manager {
    private static Logger logger = Logger.getLogger("zebramdm.Manager");
    private static Manager instance = null;
    private volatile Scheduler scheduler;
    private volatile Observable<EMDKManager> observable;
    private Context context;

    protected Manager() {
    }

    public static Manager getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    public void init(Context context) {
        // The scheduler is assigned before the observable is built, because _getEmdkManager reads
        // it through getScheduler, which throws while it is null.
        this.context = context.getApplicationContext();
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        // cache() makes the EMDK open run once, at the first subscription, and replays that
        // result, success or error, to later subscribers.
        observable = _getEmdkManager(Manager.this.context).cache();
    }

    public Context getContext() {
        return context;
    }

    public Scheduler getScheduler() {
        if (scheduler == null) {
            // AssertionError signals that init has not run yet.
            throw new AssertionError("scheduler cannot be null");
        }

        return scheduler;
    }

    public Observable<EMDKManager> getEmdkManager() {
        if (observable == null) {
            throw new AssertionError("observable cannot be null");
        }

        return observable;
    }

    private Observable<EMDKManager> _getEmdkManager(final Context ctx) {
        // subscribeOn moves the getEMDKManager call onto the single-thread scheduler instead of
        // the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<EMDKManager>() {
            @Override
            public void call(final Subscriber<? super EMDKManager> subscriber) {
                logger.d(String.format("calling EMDKManager.getEMDKManager : thread = %s", Thread.currentThread().getName()));
                // The listener reports through callbacks: onOpened emits the manager and
                // completes, a null manager becomes an error, and onClosed reports an error.
                EMDKResults results = EMDKManager.getEMDKManager(ctx.getApplicationContext(), new EMDKManager.EMDKListener() {
                    @Override
                    public void onOpened(EMDKManager emdkManager) {
                        logger.d("onOpened : emdkManager=" + emdkManager);
                        if (emdkManager == null) {
                            subscriber.onError(new Exception("EMDKManager is null"));
                        } else {
                            logger.d("EMDK open success.");
                            subscriber.onNext(emdkManager);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onClosed() {
                        logger.e("EMDK closed unexpectedly");
                        subscriber.onError(new Exception("EMDK closed unexpectedly"));
                    }
                });

                // A failed status from the call itself errors the subscriber, with the status
                // details logged at debug level.
                if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                    logger.e("EMDKManager object creation failed");
                    logger.d(String.format("status= %s, extended= %s, message= %s",
                            results.statusCode.toString(), results.extendedStatusCode.toString(),
                            results.getExtendedStatusMessage()));
                    subscriber.onError(new Exception("EMDKManager object creation failed"));
                }

            }
        }).subscribeOn(getScheduler());
    }
}
