/*
 * Runs a shared-device check-in on a background task while this activity is on screen, and can
 * report the outcome back to the caller. The caller passes a server type and a profile row id in
 * the launch intent, and can ask for a result through setReturnResult. The task prompts for a
 * username and password through a UiAuthRequirementsFulfiller, then either does a MAM-only login
 * or sends a check-in request. It re-prompts with an error message until the request succeeds, the
 * prompt is cancelled, or a terminal status ends it. onPostExecute then sets the activity result
 * from the stored check-in state and finishes the activity.
 */
package com.pelvaro.work.shareddevice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.authcontroller.AuthContextParams;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authcontroller.UiAuthRequirementsFulfiller;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.profile.UserInputData;
import com.tellelin.R;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SharedDeviceCheckInActivity extends UICallbackActivity
{

    private static final Logger logger = Logger.getLogger(SharedDeviceCheckInActivity.class.getSimpleName());
    
    /**
     * Static, so every instance shares it; it must be set through setReturnResult before the
     * activity starts. onPostExecute resets it to false, so each launch that wants a result has to
     * set it again.
     */
    private static boolean m_returnResult = false;
    
    /**
     * Stays INAVLID when the launch intent has no server type extra.
     */
    private ServerType m_serverType = ServerType.INAVLID;
    
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    
    private Context m_context;
    
    /**
     * -1 means no profile row was passed; the task then skips prefilling the username.
     */
    private int  mProfileRowId = -1 ;

    public static boolean pushBackSoftKeyBoard =false;
    
    /**
     * Static and volatile so that other threads can poll it through isCheckingIn(). It is true
     * only while the task is waiting on the credential prompt and later steps of the loop, and it
     * is cleared in the task's finally block and in onDestroy.
     */
    private static volatile boolean isCheckingIn = false;

    /**
    * Key used when sending/receiving the SignInActivityResult through intents.
    */
    private final String PARAM_RESULT_SIGNIN_RESULT = "SignInResult";
    
    public static boolean isCheckingIn(){
        return isCheckingIn;
    }
    
    @Override
    protected void onCreate(Bundle i_savedInstanceState)
    {
        super.onCreate(i_savedInstanceState);
        
        logger.i("SharedDeviceCheckInActivity : onCreate");
        
        // Kept so that onPostExecute can dismiss it.
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getVisibleActivity());
        
        // Android only accepts this request before any content is added to the window, so it has
        // to stay ahead of any setContentView call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        m_context = getApplicationContext();
        
        Intent i_intent = this.getIntent();
        
        String m_serverTypeStr = i_intent.getStringExtra("typeOfServerIntentKey");
        if(m_serverTypeStr != null){
            // Enum valueOf throws IllegalArgumentException for a string that matches no ServerType
            // constant.
            m_serverType = ServerType.valueOf(m_serverTypeStr);
        }else{
            m_serverType = ServerType.INAVLID;
        }
        
        // The row id must be read before the task is built on the next line, because the task's
        // constructor and doInBackground capture it in AuthCustomArgs.
        mProfileRowId = i_intent.getIntExtra(
                "accountDBRowIdIntentKey",
                -1);
        
        //Start Async Task
        SharedDeviceCheckInAsyncTask m_sharedDeviceCheckInAsyncTask = new SharedDeviceCheckInAsyncTask(this, m_context);
        // A new task starts each time onCreate runs, including when the activity is re-created.
        m_sharedDeviceCheckInAsyncTask.execute();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Undoes the flag that doInBackground sets to 1, together with the checking-in flag, so
    	// neither stays set after this screen is gone.
    	SignInActivity.LAUNCHED_FROM_SIGN_IN_ACTIVITY = 0 ;
    	isCheckingIn = false ;
    	logger.d("onDestroy called: SignInActivity.LAUNCHED_FROM_SIGN_IN_ACTIVITY = 0");
    }
    
    /**
    * Sets whether the check-in result should be sent back to the caller.
    *
    * @param setReturnResult flag which indicates whether the result
    * should be sent back.
    */
    public static void setReturnResult(boolean setReturnResult)
    {
        m_returnResult = setReturnResult;
    }

    
    @Override
    public void onBackPressed()
    {
        // When a caller is waiting for a result, back reports a user cancel with the profile row
        // id instead of the default back behaviour.
        if(m_returnResult){
            setResult(RESULT_CANCELED, getResultIntent(AsyncTaskStatus.StatusUserCancelled));
            finish();
        }else{
            super.onBackPressed();
        }
    }
    
    /**
     * Gets the result of the sign in to use in informing those waiting of the result.
     * @param  i_result The result of the sign in
     * @return         Returns a intent with the result of the sign in
     */
     private Intent getResultIntent(AsyncTaskStatus i_result)
     {
        // Wraps the status and mProfileRowId in a SignInActivityResult stored under
        // PARAM_RESULT_SIGNIN_RESULT, which is the key the receiver reads.
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_RESULT_SIGNIN_RESULT, new SignInActivityResult(i_result, mProfileRowId));
        result.putExtras(bundle);
        return result;
     }
    
    /**
     * Returns the last HTTP status from the check-in, or -1 on an exception or a terminal
     * conflict. onPostExecute does not read this value.
     */
    private class SharedDeviceCheckInAsyncTask extends BaseAsyncTask<Void, Void, Integer>{

        protected SharedDeviceCheckInAsyncTask(IUIActivityCallback i_uiActivityCallback, Context context) {
            super(i_uiActivityCallback, context, new AuthCustomArgs(mProfileRowId));
    
        }

        @Override
        protected void onPreExecute() {
            logger.d("SharedDeviceCheckInActivity : onPreExecute");
        }
        
        @Override
        protected  Integer doInBackground(Void... param)
        {
            // This context is built once and reused for the MAM-only login, while checkInUser uses
            // the task's own execution context.
            DSClientExecutionContext executionContext = new DSClientExecutionContext(SharedDeviceCheckInActivity.this, SharedDeviceCheckInActivity.this, new AuthCustomArgs(mProfileRowId));
            AuthContextParams authContextParams = new AuthContextParams(executionContext, null);
            // Passes true as the second argument and null for the other optional ones, and the
            // fulfiller is built from these params.
            AuthRequirementsFulfillerParams i_authRequirementsFulfillerParams = new AuthRequirementsFulfillerParams(null, true, authContextParams, null);
 
            UiAuthRequirementsFulfiller authFulfiller = new UiAuthRequirementsFulfiller(i_authRequirementsFulfillerParams);
            authFulfiller.onlineAuthStarting();
        
            // Puts the fulfiller in shared check-in mode before the loop starts prompting.
            authFulfiller.setSharedCheckin(true);
            
            SignInActivity.LAUNCHED_FROM_SIGN_IN_ACTIVITY = 1;
            
            // Asks the prompt for exactly these two fields, which are read back from the returned
            // map by the same keys.
            List<String> i_fulfilmentRequirements = new ArrayList<String>();
            
            i_fulfilmentRequirements.add("username");
            i_fulfilmentRequirements.add("password");
        
            // Carries the message from a failed attempt into the next prompt; it stays null on the
            // first pass.
            String error_message = null;
            int statusCode = -1;
        
            try{
                
                String i_UserName = null ;
                
                // Each pass prompts for credentials and sends one check-in. A break ends the loop,
                // and an error branch falls through to the next prompt with error_message set. A
                // null result from the prompt ends it at once; if no request was sent yet,
                // statusCode stays -1.
                while(true){
                    
                    if ( mProfileRowId != -1 ) {
                    	
                    	// Looks up the stored profile on every pass so its site username can
                    	// prefill the prompt. Without a row id or profile the value stays null or
                    	// keeps the previous pass's value.
                    	ProfileData tempProfileData = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(m_context), mProfileRowId) ;
                    	
                    	if ( tempProfileData != null ) {
                    		getExecutionContext().throwIfCancelled();
	            			i_UserName = tempProfileData.getSite().getUserName() ;
                    	}
                    }
                    
                    SharedPreferences i_prefManager = getApplicationContext().getSharedPreferences("FileConn", Context.MODE_PRIVATE);
                    // The stored value under "ip" is passed as the server URL or email address,
                    // and an empty string is used when nothing is stored.
                    String i_EmailAddress = i_prefManager.getString("ip", "");
                    
                    UserInputData i_userInput = new UserInputData.Builder()
                                                   .withServerUrlOrEmailAddress(i_EmailAddress)
                                                   .withEnrollOptional(true)
                                                   .build();
                
                    isCheckingIn = true;            
                    // Blocks this background thread until the user submits or cancels the prompt.
                    Map<String, String> fulfillMDMAuthRequirements = authFulfiller.fulfillMDMAuthRequirements(i_fulfilmentRequirements, error_message, i_UserName, i_userInput);
                if(fulfillMDMAuthRequirements == null)
                    break;
                
                    final String userName = fulfillMDMAuthRequirements.get("username");
                    String password = fulfillMDMAuthRequirements.get("password");
                        
                 // CheckIn Device MAM Only Server
                    if ((userName.equals(SharedDevice.getEnrollerUsername(m_context)) && WorkUtils.isXMESharedDevicesCapable(m_context)) && ( m_serverType == ServerType.MAM_MDM_TYPE )) {                    	
                        // Do MAM only log in.
                        SharedDeviceClient.doMAMLogIn(executionContext, userName, password, mProfileRowId);
                        
                        // Remove UI.
                        authFulfiller.onUserCanceled(String.format(m_context.getString(R.string.sharedDeviceCheckedIn), fulfillMDMAuthRequirements.get("username")));
                        // This path ends the loop with statusCode still -1 from its start.
                        break ;
                    }
                
                    // CheckIn Device MDM/MDM-MAM Server
                    statusCode = SharedDeviceClient.checkInUser(getExecutionContext(), m_serverType, fulfillMDMAuthRequirements.get("username"), fulfillMDMAuthRequirements.get("password"), mProfileRowId);
                    logger.i("Returned shared status is :"+ statusCode);
                    if(statusCode == HttpStatus.SC_OK){
                        logger.d("CheckinUser result OK.");
                        // Compares the stored server type, not the launch extra. For MAM_MDM_TYPE
                        // the UI closes with no message; otherwise it closes with the checked-in
                        // message.
                        if(WorkUtils.getServerType(m_context) == ServerType.MAM_MDM_TYPE){
                            authFulfiller.onUserCanceled(null);
                            break;
                        }else{
                            authFulfiller.onUserCanceled(String.format(m_context.getString(R.string.sharedDeviceCheckedIn), fulfillMDMAuthRequirements.get("username")));
                            break;
                        }
                    }else if(statusCode == HttpStatus.SC_BAD_REQUEST){
                        error_message = m_context.getString(R.string.sharedDeviceBadRequest);
                    }else if(statusCode == HttpStatus.SC_UNAUTHORIZED){
                        error_message = m_context.getString(R.string.sharedDeviceUnauthorized);
                    }else if(statusCode == HttpStatus.SC_CONFLICT){
                        // A 409 response is resolved by reading the local shared-device status. 0
                        // ends the task with -1, 2 refreshes policies and finishes, and 5
                        // refreshes policies and re-prompts with a failure message. 6, 4, 98 and
                        // 99 re-prompt with a conflict message, and any other value retries at
                        // once.
                        int sharedStatus = SharedDevice.getStatus(m_context);
                        logger.d("SharedStatus: " + sharedStatus);
                        if(sharedStatus == 0){
                            authFulfiller.onUserCanceled("This is not shared device!");
                            return -1;
                            
                        }else if(sharedStatus == 2){
                            TellelinHelper.refreshMDMPolicies(m_context);
                            if(WorkUtils.getServerType(m_context) == ServerType.MAM_MDM_TYPE){
                            	
                                // getCallingActivity is null unless the activity was started for a
                                // result, so the UI is closed here only when there is a caller and
                                // it is not SignInActivity. In every case the loop ends.
                                if (SharedDeviceCheckInActivity.this.getCallingActivity() != null && !SharedDeviceCheckInActivity.this.getCallingActivity().getClassName().equalsIgnoreCase(SignInActivity.class.getName())) {
                                    // Not called from SignInActivity.
                                    logger.d("this is not called from SignInActivity, so close UI");
                                    authFulfiller.onUserCanceled(null);
                                }
                                break;
                            }else{
                                authFulfiller.onUserCanceled(String.format(m_context.getString(R.string.sharedDeviceCheckedIn), fulfillMDMAuthRequirements.get("username")));
                                break;
                            }
                        }else if(sharedStatus == 5){
                            TellelinHelper.refreshMDMPolicies(m_context);
                            error_message = m_context.getString(R.string.sharedDeviceCheckInFailed);
                        }else if(sharedStatus == 6 || sharedStatus == 4 || sharedStatus == 98 || sharedStatus == 99){
                            error_message = m_context.getString(R.string.sharedDeviceConflict);
                        }else{
                            // Re-prompts without changing error_message, so the previous attempt's
                            // message, or null, is shown again.
                            continue;
                        }
                    }else if(statusCode == HttpStatus.SC_PRECONDITION_FAILED){
                        error_message = m_context.getString(R.string.sharedDevicePreconditionFailed);
                    }else if(statusCode == HttpStatus.SC_EXPECTATION_FAILED){
                        error_message = m_context.getString(R.string.sharedDeviceExpectationFailed);
                    }else{
                        error_message = m_context.getString(R.string.sharedDeviceHttpResponseFailed);
                        continue;
                    }
                }
            }catch(DeliveryServicesException dse){
    			// Both exception types close the prompt with the same error text and return -1.
    			// The finally block still clears isCheckingIn.
    			logger.e("SharedDeviceCheckInAsyncTask - doInBackground - DeliveryServicesException. "+ dse);
	        	authFulfiller.onUserCanceled(getString(R.string.shared_device_checkin_error));
	        	return -1;
            }catch(AuthManException ame){
    			logger.e("SharedDeviceCheckInAsyncTask - doInBackground - AuthManException. "+ ame);
               	authFulfiller.onUserCanceled(getString(R.string.shared_device_checkin_error));
               	return -1;
            }finally {
                isCheckingIn = false;
            }
            
            return statusCode;
        }
    
        @Override
        protected void onPostExecute(Integer result)
        {
            logger.d("SharedDeviceCheckInActivity : onPostExecute");

            try
            {
                // Dismissal failures are only logged, so the result and finish below still run.
                m_asyncTaskEventHandler.dismiss();
            }
            catch(Exception e)
            {
                logger.d("SharedDeviceCheckInActivity - Ignore - AsyncTaskEventHandler was not dismissed");
            }

            if(m_returnResult)
            {
                logger.d("SharedDeviceCheckInActivity : onPostExecute - Return Result Set");
                
                //Check Again for shared device check in status
                if(SharedDevice.isXMESharedDevice(SharedDeviceCheckInActivity.this) && (AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId()))){
                    logger.d("SharedDeviceCheckInActivity : onPostExecute - Device is Shared and Logged on to AG");
                    
                    String i_checkedInUsername = SharedDevice.getCheckedInUsername(SharedDeviceCheckInActivity.this);
                    
                    if(i_checkedInUsername != null && !i_checkedInUsername.isEmpty()){
                        logger.d("SharedDeviceCheckInActivity : onPostExecute - Checked in User = " + i_checkedInUsername);
                        
                        Intent intent = getResultIntent(AsyncTaskStatus.StatusSuccess);
                        // FLAG_ACTIVITY_CLEAR_TOP is added to the result intent, and the same
                        // intent is then passed to setResult.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                        setResult(RESULT_OK, intent);
                        
                        // Turns on shared device mode in the agent and binds the MDX user to this
                        // profile row, but only on the success path.
                        MDXAgent.setSharedDeviceMode(true);
                        SharedDevice.setMDXUser(SharedDeviceCheckInActivity.this, mProfileRowId);
                        
                    } else {
                        logger.d("SharedDeviceCheckInActivity : onPostExecute - NO Checked in User");
                        setResult(RESULT_CANCELED, getResultIntent(AsyncTaskStatus.StatusUserCancelled));
                    }
                } else {
                    logger.d("SharedDeviceCheckInActivity : onPostExecute - Device is NOT Shared or it is NOT logged on to AG");
                    setResult(RESULT_CANCELED, getResultIntent(AsyncTaskStatus.StatusUserCancelled));
                }
                
            } else {
                logger.d("SharedDeviceCheckInActivity : onPostExecute - Return Result NOT Set");
            }
            
            // Cleared before finishing, so a later launch returns no result unless
            // setReturnResult(true) is called again.
            m_returnResult = false;
            finish();
            
        }
    }

}
