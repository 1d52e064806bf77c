package com.pelvaro.work.EMM.AndroidWork.cope;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.log.Logger;

/**
 * Abstraction utility for binding to a remote service
 *
 * Instances of this class simplify the process of binding to a IPC service running in
 * a different user profile from the calling context. This class handles all the surrounding
 * setup of binding to the given service, and handing off your control back to the
 * caller for interaction with the service interface itself.
 *
 * The constructor takes the application context, the service component to bind to,
 * the logic to convert the returned IBinder into the interface type T, and the target user.
 * Once the binding is established, the bound interface is passed to
 * OnServiceBoundListener.onServiceBound and the service is unbound afterwards.
 *
 * @see ServiceInterfaceConverter
 *
 */
public class CrossProfileServiceBinding<T>
{
    private static Logger logger = Logger.getLogger(CrossProfileServiceBinding.class.getSimpleName());
    /**
     * The application context keyed by this service binding
     */
    private final Context context;

    /**
     * The client supplied converter to provide logic for interpreting the returned binder object
     * and converting it into the type of interface T we are generic over
     */
    private final ServiceInterfaceConverter<T> interfaceConverter;

    /**
     * The dpm keyed by this service binding for invoking bind services
     */
    private final DevicePolicyManager dpm;

    /**
     * The implementation intent keyed by this service binding for invoking bind service calls
     */
    private final Intent serviceIntent;

    /**
     * The user whose copy of the service is bound.
     */
    private final UserHandle userHandle;

    /**
     * Factory constructor for creating this service binding instance
     *
     * @param context Application Context
     * @param service The remote service this binding will attempt to establish
     * @param converter The logic for interpreting the return IBinder type into the remote interface
     * @param handle The user the service is bound as
     */
    public CrossProfileServiceBinding(Context context,
                                      Class<? extends Service> service,
                                      ServiceInterfaceConverter<T> converter, UserHandle handle) {
        this.context = context;
        // Explicit intent for the given service class in this package, started in the other user's
        // instance of the app.
        this.serviceIntent = new Intent(context, service);
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.interfaceConverter = converter;
        this.userHandle = handle;
    }

    /**
     * This is the method that "actually does the binding". Supply the given listener and
     * once a binding is establish, you'll receive a callback to the onServiceBound method
     * of your listener.
     *
     * @param listener Listener that notifies the caller once a binding is accomplished
     * @param responseListener Listener handed to the caller together with the bound interface
     * @return Whether a binding was started. Note bound may not be successful if the supplied
     * intent or rules in the service application don't match
     */
    public boolean establish(final OnServiceBoundListener<T> listener, ResponseListener responseListener) {

        // The anonymous connection below captures the response listener, so a final copy is kept
        // for it.
        final ResponseListener responseListener1 = responseListener;
        //Internal implementation that creates our ServiceConnection
        //object for attempting the establishing of binding
        ServiceConnection conn = new ServiceConnection() {

            // Each connection is one-shot: the listener is called once and the binding is then
            // released.
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                //Take the incoming binder and use our interface converter to get at our T interface type
                final T iBoundInterface = interfaceConverter.convert(iBinder);

                // The unbind sits in finally so it runs whether the listener returns, throws
                // RemoteException or throws anything else. The bound interface must not be used
                // after onServiceBound returns.
                try {
                    logger.i("Service bound. Calling listener");
                    //Pass control back to the client for interaction with given service interface
                    listener.onServiceBound(iBoundInterface, responseListener1);

                } catch (RemoteException ex) {
                    logger.e("Exception occurred while attempting a service binding");
                } finally {
                    logger.d("Unbinding service upon service connect");
                    context.unbindService(this);
                }
            }

            // With BIND_AUTO_CREATE the system would rebind when the service restarts. Unbinding
            // on disconnect drops the connection instead of leaving it waiting.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                logger.d("Unbinding service upon service disconnect");
                context.unbindService(this);
            }
        };

        try {

            logger.i("Binding device admin services for user");

            // A true result only means the bind was started. The listener is called later, from
            // the connection callback. The platform throws if this app's admin component may not
            // bind into the target user, or if the intent cannot be used. Both cases are reported
            // as false.
            return dpm.bindDeviceAdminServiceAsUser(AndroidWorkProvider.getComponentName(context), serviceIntent, conn, Context.BIND_AUTO_CREATE, userHandle);
        } catch (SecurityException | IllegalArgumentException ex) {
            logger.e("Exception occurred while binding services: ", ex);
            return false;
        }
    }

    /**
     * Same as the other overload, except that the listener receives null as its response listener.
     */
    public boolean establish(final OnServiceBoundListener<T> listener) {
         //Internal implementation that creates our ServiceConnection
        //object for attempting the establishing of binding
        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                //Take the incoming binder and use our interface converter to get at our T interface type
                final T iBoundInterface = interfaceConverter.convert(iBinder);

                try {
                    logger.i("Service bound. Calling listener");
                    //Pass control back to the client for interaction with given service interface
                    listener.onServiceBound(iBoundInterface, null);

                } catch (RemoteException ex) {
                    logger.e("Exception occurred while attempting a service binding");
                } finally {
                    logger.d("Unbinding service upon service connect");
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                logger.d("Unbinding service upon service disconnect");
                context.unbindService(this);
            }
        };

        try {

            logger.i("Binding device admin services for user");

            return dpm.bindDeviceAdminServiceAsUser(AndroidWorkProvider.getComponentName(context), serviceIntent, conn, Context.BIND_AUTO_CREATE, userHandle);
        } catch (SecurityException | IllegalArgumentException ex) {
            logger.e("Exception occurred while binding services: ", ex);
            return false;
        }
    }
 }
