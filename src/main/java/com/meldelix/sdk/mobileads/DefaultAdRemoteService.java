/*
 * Sends ad engine requests for ad selection, event reports and reward validation, each authorized
 * with an anonymous session token and carrying shared targeting context. start creates a
 * main-thread Handler, reads the device user agent and starts a worker thread whose auth handler
 * refreshes the session. Every request then passes through callAdEngine, which merges global and
 * per-call targeting, and callDapi, which gets the session, runs the call and repeats it once with
 * a forced session refresh on an authorization error. Reward validation is posted on the main
 * handler with growing delays until the result, the error code or the configured limits stop it,
 * and selectAdsInternal can repost failed selections the same way. destroy stops the auth worker,
 * drops every pending post and clears the global targeting.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultAdRemoteService implements AdRemoteService {
   /**
    * Supplies the retry limits, delays, config version and installed-game list read by the request
    * and retry methods.
    */
   protected final AdConfiguration mConfiguration;
   /**
    * Targeting shared by all requests: callAdEngine writes it into each call's context before any
    * per-request overrides, and destroy empties it.
    */
   protected final AdTargetingParameters mGlobalTargetingParameters;
   /**
    * Created in start on the context's main looper and runs the delayed reward validation and
    * select-ads retries. destroy sets it to null, and scheduleRetryForCompleteActivity checks for
    * that.
    */
   protected Handler mMainHandler;
   protected Context mContext;
   
   /**
    * Passed to every call in callAdEngine, so a change affects only calls built after it.
    */
   protected String mAdEngineUrlOverride;
   /**
    * Computed once in start and sent as the device.userAgent context parameter on every ad
    * selection.
    */
   protected String mUserAgent;
   
   protected HandlerThread mAuthWorkerThread;
   /**
    * Owns the anonymous session. It is null before start and after destroy, and then
    * initializeUserSession reports an error instead of authorizing.
    */
   protected DapiAnonAuthHandler mAuthWorkerThreadHandler;
   protected AnonymousAuthorizationProvider mAuthProvider;

   /**
    * Optional: every reporting step checks it for null, so leaving it unset only skips reporting.
    */
   protected AdReportService mReportService;
   
   /**
    * Passed to the constructor of each call object sent to the ad engine.
    */
   protected int mClientId;
   
   private static final String LOG_TAG = "DefaultAdRemoteService";
   
	// Complete Activity error codes in this range should not be retried
	private static final int E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD = 40961;
	/**
	 * Upper end of the inclusive range whose lower end is the constant above, so codes 40961
	 * through 40964 stop validation retries.
	 */
	private static final int E_W2E_REWARD_CLAIMED = 40964;
   
   /**
    * Only stores its inputs; no thread, handler or session exists until start runs.
    */
   DefaultAdRemoteService(AnonymousAuthorizationProvider authProvider, AdConfiguration configuration, int clientId, String adEngineUrlOverride) {
      mConfiguration = configuration;
      mGlobalTargetingParameters = new AdTargetingParameters();
      mAdEngineUrlOverride = adEngineUrlOverride;
      mAuthProvider = authProvider;
      mClientId = clientId;
   }
   
   @Override
   public void setAdEngineUrlOverride(String url) {
      mAdEngineUrlOverride = url;
   }
   
   @Override
   public void setReportService(AdReportService service) {
      mReportService = service;
   }

   @Override
   public void setAdsDelegate(AdsDelegate delegate) {
   }
   
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
   
   @Override
   public void start(Context context, AdsDelegate delegate, ClientConfigOptions clientConfigOptions) {
      // Kept for building calls, reading the player id from client storage and checking the data
      // network.
      mContext = context;
      mMainHandler = new Handler(context.getMainLooper());

      // Read before any request is built, so selectAdsInternal can attach it to every selection.
      mUserAgent = getDefaultUserAgent(mContext);
      
      // create workers
      mAuthWorkerThread = new HandlerThread("DapiAuthWorkerThread");
      // The thread must be started before getLooper can hand its looper to the auth handler.
      mAuthWorkerThread.start();
      // The session callback runs when a session becomes available. It reports a mobile session
      // start if a report service is set and logs the ZID.
      mAuthWorkerThreadHandler = new DapiAnonAuthHandler(context, mAuthProvider, mAuthWorkerThread.getLooper(), new DapiAnonAuthHandler.SessionCallback() {
         @Override
         public void onComplete() {
            
            if (mReportService != null) {
               mReportService.reportMobileSessionStart();
            }
            if (AdLog.isEnabled()) {
               AdLog.d(LOG_TAG, String.format("ZID: %s", mAuthWorkerThreadHandler.getUserSession().getZid()));
            }
         }
      });
      // Requests the first session right away, so one may already be cached when the first request
      // arrives.
      mAuthWorkerThreadHandler.refreshNow();

      
   }

   @Override
   public void destroy() {
      // release reference to handlers
      if (mAuthWorkerThreadHandler != null) {
         // The handler is shut down before its looper's thread quits. Setting it to null makes
         // later requests fail at once in initializeUserSession.
         mAuthWorkerThreadHandler.shutdown();
         mAuthWorkerThreadHandler = null;
      }
      
      // quit worker threads
      mAuthWorkerThread.quit();
      mAuthWorkerThread = null;
      
      if (mMainHandler != null) {
         // Removing all callbacks with a null token drops pending reward-validation attempts and
         // select-ads retries, and their listeners are never called.
         mMainHandler.removeCallbacksAndMessages(null);
         mMainHandler = null;
      }
      
      // Global targeting does not survive destroy, so it has to be added again after another
      // start.
      removeAllGlobalContextParameters();
      
   }
   
   /**
    * Runs one validation attempt: it reports the start, sends the credit to the ad engine, and
    * then schedules another attempt, reports failure to the listener, or hands over the reward.
    */
   private void completeActivityInternal(final Context context, 
		   final IncentivizedCredit credit, final CompleteActivityListener listener, final int attempt) {
	      final CompleteActivityCall call = new CompleteActivityCall(
	              context, credit, mClientId);
	      final String adSlotName = credit.getAdSlotName();
	      final String impressionId = credit.getImpressionId();
	      if (mReportService != null) {
	         mReportService.reportActivityRewardValidationStarted(adSlotName,
	        		 impressionId);
	      }

	      // Passes no targeting overrides, so only the global parameters go with the credit.
	      callAdEngine(call, null,
	              new TimestampedCompletionBlock<CompleteActivityResult>() {
	                  @Override
	                  public void onComplete(final CompleteActivityResult result) {
	                      if (result.isSuccess()) {
	                          // A successful call without a reward counts as a failed validation
	                          // and is read for error details.
	                          if (result.getReward() != null) {
	                              if (mReportService != null) {
	                                  mReportService.reportActivityRewardValidationSuccess(
	                                          adSlotName, impressionId);
	                              }
	                              listener.onCompleteActivitySuccess(result.getReward());
	                          } else {
	                              if (mReportService != null) {
	                                  mReportService.reportActivityRewardValidationFailed(
	                                          adSlotName, impressionId);
	                              }
	                              
	                              // Defaults used when the result has no errors array or an empty
	                              // one. Code -1 lies outside the no-retry range, so without
	                              // server flags a retry is still considered.
	                              int errorCode = -1;
	                              String errorDescription = "Unknown error";
	                              boolean shouldRetry = false;
	                              boolean shouldRetryEnabled = false;
	                              
	                              JSONArray errors = result.getErrors();
	                              try {
	                                 if (errors != null && errors.length() > 0) {
	                                    // Reads only the first error. optInt gives 0 for a missing
	                                    // code, but a missing description throws, which keeps the
	                                    // default description and leaves both flags false even
	                                    // though the code was already read.
	                                    JSONObject error = errors.getJSONObject(0);
	                                    errorCode = error.optInt("code");
	                                    errorDescription = error.getString("description");
	                                    shouldRetry = error.optBoolean("shouldRetry", false);
	                                    shouldRetryEnabled = error.optBoolean("shouldRetryEnabled", false);
	                                 }
	                              } catch (JSONException e) {
	                                 if (AdLog.isEnabled()) {
	                                    AdLog.d(LOG_TAG, 
	                                          "Unexpected format of error message");
	                                 }
	                              }
	                           
                                 // Retries only while attempts remain and the credit is still
                                 // marked in progress. If shouldRetryEnabled is set, the server's
                                 // shouldRetry decides; otherwise the code range decides.
                                 boolean retryExpValidationForSpecificErrorCode = shouldRetryForCompleteActivity(shouldRetryEnabled, shouldRetry, 
                                                             errorCode, credit, attempt);
                                 
		                         if (retryExpValidationForSpecificErrorCode) {
		                            // Returns before the in-progress flag is cleared below, so the
		                            // next attempt still passes the in-progress check in
		                            // shouldRetryForCompleteActivity.
		                            scheduleRetryForCompleteActivity(context, credit, listener, attempt + 1);
		                            return;
		                         } else {
		                            // If the server did not forbid a retry and the code is outside
		                            // 40961 to 40964, the notification count stays as it is.
		                            // Otherwise it is raised to the retry limit so the check below
		                            // reports the failure now; for example, code 40964 sets the
		                            // count to the limit.
		                            if ((!shouldRetryEnabled || shouldRetry) && shouldRetryForCompleteActivityError(errorCode)) {
		                               
		                            } else {
		                               // set the notification count to maximum to make sure expValidation is not retried anymore.
		                               credit.setNotificationCount(mConfiguration.getIncentivizedCreditRetryLimit());
		                            }
		                         }
		                            
		                         // The listener hears of the failure only once the notification
		                         // count has reached the limit. Below the limit the attempt ends
		                         // without a listener call.
		                         if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
	                                 listener.onCompleteActivityFailure(Integer.toString(errorCode), errorDescription);
                                 }
	                          }
	                      } else {
	                          if (mReportService != null) {
	                              mReportService.reportActivityRewardValidationFailed(
	                                      adSlotName, impressionId);
	                          }
	                          // A failed call is never retried here. The listener is told, with
	                          // the result's error type and message, only when the notification
	                          // count already meets the limit.
	                          if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
	                            listener.onCompleteActivityFailure(result.getErrorType(), result.getErrorMessage());
	                          }
	                      }
	                     
	                      // Re-set complete activity reqInProgress to false when done
	                      credit.setExpValidationReqInProgress(false);
	                  }
	              });
	}
	
   /**
    * Example with a validation retry limit of 3: attempt 3 returns false whatever the error.
    * Attempt 1 with shouldRetryEnabled false returns false for code 40962 and true for code 500.
    */
   private boolean shouldRetryForCompleteActivity(boolean shouldRetryEnabled, boolean shouldRetry,
                                                  int errorCode, IncentivizedCredit credit,
                                                  int attempt) {
      
      int maxAttempt = mConfiguration.getIncentivizedCreditValidationRetryLimit();
      if (AdLog.isEnabled()) {
         AdLog.d(LOG_TAG,"shouldRetryForCompleteActivity " +
                 "for attempt:" + attempt + " maxAttempt: " + maxAttempt + 
                 " notification count: " + credit.getNotificationCount());
      }
      
      // Check if attempting a retry is valid based on the error code
      if (attempt >= maxAttempt || !credit.isExpValidationReqInProgress()) {
         return false;
      } else {
         if (shouldRetryEnabled) {
            return shouldRetry;
         } else {
            return shouldRetryForCompleteActivityError(errorCode);
         }
      }
      
      
   }
   
   /**
    * Even the first attempt waits the configured initial delay rather than running at once.
    */
   @Override
   public void completeActivity(final Context context, 
                                final IncentivizedCredit credit, 
                                final CompleteActivityListener listener) {
      // Start with attempt 0; retries are scheduled with an exponentially growing delay when required.
      scheduleRetryForCompleteActivity(context, credit, listener, 0);
   }
   
   /**
    * Delay is in seconds: attempt 0 uses the initial delay, and attempt n above 0 uses base to the
    * power n, ignoring the initial delay. With base 2.0, attempt 3 waits 8.0 s, or 8000 ms; an
    * initial delay of 1.5 gives 1500 ms.
    */
   private void scheduleRetryForCompleteActivity(final Context context, 
                                                 final IncentivizedCredit credit, 
                                                 final CompleteActivityListener listener, 
                                                 final int attempt) {
     double delay = mConfiguration.getIncentivizedCreditValidationInitialDelayInSeconds();
     final double retryDelayBase = mConfiguration.getIncentivizedCreditValidationRetryDelayBase();
     
     if (attempt > 0) {
        delay = Math.pow(retryDelayBase, attempt);
     }
     
     // The cast truncates, so fractional milliseconds are dropped.
     final long delayMs = (long) (delay * 1000.0);
     
     if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG,"Scheduling completeActivityInternal " +
                "for attempt:" + attempt + " with a delay of: " + delay 
                + " and delayMs of: " + delayMs + " notification count: " + credit.getNotificationCount());
     }
     
     // After destroy there is no handler, and nothing is scheduled, as with the calls that
     // destroy dropped.
     if (mMainHandler == null) {
        return;
     }
     // The attempt itself runs on the main looper once the delay has passed.
     mMainHandler.postDelayed(new Runnable() {
        
        @Override
        public void run() {
           completeActivityInternal(context, credit, listener, attempt);
        }
     }, delayMs);
   }

   @Override
   public void addGlobalContextParameter(String name, AdTargetingValue value) {
      // Rejects null names and values with NullPointerException. A stored parameter goes with
      // every later call until it is removed or destroy runs.
      if (name == null) {
         throw new NullPointerException("key == null");
      }
      if (value == null) {
         throw new NullPointerException("value == null");
      }
      mGlobalTargetingParameters.add(name, value);
   }

   @Override
   public void removeGlobalContextParameter(String name) {
      // Rejects a null name the same way; a name that was never added is passed to remove
      // unchanged.
      if (name == null) {
         throw new NullPointerException("key == null");
      }
      mGlobalTargetingParameters.remove(name);
   }
   
   @Override
   public void removeAllGlobalContextParameters() {
      mGlobalTargetingParameters.removeAll();
   }
   
   @Override
   public void selectAds(final List<String> slotNames, final String adRequestId,
         final AdTargetingParameters targetingParamOverrides,
         final int maxLineItems, final SelectAdsListener listener) {
      // Uses connection timeout 0, isRetry false and a max retry count of 0, so a failure goes
      // straight to onFailure with no further attempt.
      selectAdsInternal(slotNames, adRequestId, targetingParamOverrides, 
              maxLineItems, 0, false, 0, 0, new SelectAdsInternalListener() {
        @Override
        public void onSuccess(SelectAdsResult result, 
                List<String> slotNames,
                String adRequestId,
                AdTargetingParameters targetingParamOverrides, 
                long callMs, long authMs, long selectAdsStartTime, 
                long prepareSelectAdsMs, int retryCount ) {
           // Measured from selectAdsInternal's start time, so the total includes auth and the call
           // itself.
           long totalMs = System.currentTimeMillis() - selectAdsStartTime;
           onComplete(result, adRequestId);
           AdLog.d(LOG_TAG, "selectAds succeeded for requestId: " + adRequestId
                   + " targetingParamOverrides: " + targetingParamOverrides +  " and slotNames: "
                   + Arrays.toString(slotNames.toArray()));
           // This path always passes 0 for csRatingWaitMs.
           reportSelectAdsSuccess(slotNames, adRequestId, 
                   totalMs, callMs, authMs, prepareSelectAdsMs, 0L);
           
        }

        @Override
        public void onFailure(SelectAdsResult result, 
                List<String> slotNames,
                String adRequestId,
                AdTargetingParameters targetingParamOverrides, 
                long callMs, long authMs, long selectAdsStartTime, 
                long prepareSelectAdsMs, int retryCount, 
                AdEvent.FailedSelectAdsCause failedAdsCause ) {
           long totalMs = System.currentTimeMillis() - selectAdsStartTime;
           onComplete(result, adRequestId);
           AdLog.d(LOG_TAG, "selectAds failed for requestId: " + adRequestId
                   + " targetingParamOverrides: " + targetingParamOverrides +  " slotNames: "
                   + Arrays.toString(slotNames.toArray()) 
                   + " and error message: " + result.getErrorMessage());
           reportSelectAdsFailure(slotNames, adRequestId, totalMs, 
                   callMs, authMs, prepareSelectAdsMs, failedAdsCause, result);
        }
        
        // Used for both outcomes. When a session exists it gives the listener the player id, SNID
        // and ZID, then passes the result's ads as a list in the map's iteration order. Without a
        // listener only the reporting happens.
        private void onComplete(SelectAdsResult result, String adRequestId) {
           if (listener != null) {
              AnonymousSession userSession = mAuthWorkerThreadHandler != null ? mAuthWorkerThreadHandler.getUserSession() : null;
              if (userSession != null) {
                 String playerId = userSession.getPlayerIdFromClientStorage(mContext);
                 listener.setPlayerId(playerId);
                 listener.setSnid(userSession.getSnid());
                 listener.setZid(userSession.getZid());
              }

              // Build results
              Map<String, AdSlotResult> ads = result.getAds();
              
              // Build list from Ad mapping
              listener.onSelectAdsComplete(adRequestId, new ArrayList<AdSlotResult>(ads.values()));
           }
        }

        
     });
   }
   
   /**
    * Builds one ad selection call and hands its outcome to handleSelectAdsInternalResult. Retries
    * come back here with isRetry true and a higher retry count.
    */
   protected void selectAdsInternal(final List<String> slotNames, final String adRequestId,
           final AdTargetingParameters targetingParamOverrides,
           final int maxLineItems, final int connectionTimeout, final boolean isRetry, final int retryCount, final int maxRetryCount,
           final SelectAdsInternalListener listener) {
        final long startTime = System.currentTimeMillis();
        AdLog.d(LOG_TAG, "selectAds called for requestId: " + adRequestId
                + " targetingParamOverrides: " + targetingParamOverrides +  " and slotNames: "
                + (slotNames == null ? "null" : Arrays.toString(slotNames.toArray())));

        // A null or empty slot list returns here, and the listener is never called for it.
        if (slotNames == null || slotNames.size() == 0) {
            AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            return;
        }
        
        final long prepareSelectAdsStart = System.currentTimeMillis();
        
        // Context parameters set here are combined with the targeting in callAdEngine.
        SelectAdsCall selectAds = new SelectAdsCall(mContext, slotNames, adRequestId, mClientId);
        
        selectAds.setContextParameter("device.userAgent", mUserAgent);
        selectAds.setContextParameter("client.maxWaterfallLineItems", maxLineItems); 
        selectAds.setContextParameter("madConfiguration.version",
            mConfiguration.getConfigVersion());
        selectAds.setConnectionTimeout(connectionTimeout);
        
        // Installed-game IDs are sent only when there are any.
        List<Long> gameList = mConfiguration.getXPromoInstalledGames();
        if (!gameList.isEmpty()) {
           selectAds.setContextParameter("user.gamelist", new JSONArray(gameList));
        }
        
        // Covers only building the call, not auth or network time.
        final long prepareSelectAdsMs = System.currentTimeMillis() - prepareSelectAdsStart;
        
        this.callAdEngine(selectAds, targetingParamOverrides,
                new TimestampedCompletionBlock<SelectAdsResult>() {

                    @Override
                    public void onComplete(final SelectAdsResult result) {
                        // callMs and authMs are fields of this block that callDapi fills before
                        // onComplete runs. After an auth retry they hold the second pass's times.
                        handleSelectAdsInternalResult(result, slotNames, adRequestId, 
                                targetingParamOverrides, maxLineItems, 
                                callMs, authMs, startTime, prepareSelectAdsMs, 
                                connectionTimeout, isRetry, retryCount, maxRetryCount,
                                listener);
                    }

                });
    }

    /**
     * A failure becomes a retry only when isRetry is set and shouldRetry agrees; otherwise the
     * listener gets the failure with its cause. A success goes straight to onSuccess.
     */
    protected void handleSelectAdsInternalResult(SelectAdsResult result, List<String> slotNames, String adRequestId,
            AdTargetingParameters targetingParamOverrides, int maxLineItems,
            long callMs, long authMs, long startTime, long prepareSelectAdsMs, 
            int connectionTimeout, boolean isRetry, int retryCount, int maxRetryCount, 
            SelectAdsInternalListener listener) {
        // Check for failed
        if (!result.isSuccess()) {
            AdEvent.FailedSelectAdsCause cause = getFailedAdsCause(result);
            if (isRetry && shouldRetry(cause, retryCount, maxRetryCount)) {
                retrySelectAdsInternal(slotNames, adRequestId, targetingParamOverrides,
                        maxLineItems, connectionTimeout, retryCount, maxRetryCount, listener);
            } else {
                listener.onFailure(result, slotNames, adRequestId, 
                        targetingParamOverrides, 
                        callMs, authMs, startTime, prepareSelectAdsMs, 
                        retryCount, cause );
            }
            return;
        }

        listener.onSuccess(result, slotNames, adRequestId, targetingParamOverrides,
                callMs, authMs, startTime, prepareSelectAdsMs, retryCount);
        
        return;
        
    }
    
    /**
     * Example: with maxRetryCount 3, retryCount 3 gives false. retryCount 1 gives true for cause
     * Http and false for Offline.
     */
    protected boolean shouldRetry(AdEvent.FailedSelectAdsCause cause, int retryCount, int maxRetryCount) {
        if (retryCount >= maxRetryCount) {
            return false;
        }
        
        // do not retry in offline or no data situations
        switch (cause) {
            case NoData:
            case Offline:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * The delay is the initial seconds times 1000 times the multiplier to the power newRetryCount
     * minus 1. With initial 1 and multiplier 2, retryCount 2 gives newRetryCount 3 and 1 * 1000 *
     * 4 = 4000 ms.
     */
    protected void retrySelectAdsInternal(final List<String> slotNames, final String adRequestId,
            final AdTargetingParameters targetingParamOverrides,
            final int maxLineItems, final int connectionTimeout, final int retryCount, final int maxRetryCount,
            final SelectAdsInternalListener listener) {
        final int newRetryCount = retryCount + 1;
        long delayMs;
        if (newRetryCount > 0) {
            delayMs = (long)(mConfiguration.getSelectAdsRetryDelayInitial() * 1000L * Math.pow(mConfiguration.getSelectAdsRetryDelayMultiplier(), newRetryCount-1));
        } else {
            delayMs = 0;
        }
        
        // The repost re-enters selectAdsInternal with isRetry true, so another failure can retry
        // again until maxRetryCount is reached.
        mMainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                selectAdsInternal(slotNames, adRequestId, targetingParamOverrides, maxLineItems, connectionTimeout, 
                        true, newRetryCount, maxRetryCount, listener);
                
            }
        }, delayMs);
    }

   /**
    * Tests causes in a fixed order and returns the first match: no data network, non-200 status,
    * core auth exception, expired session, missing data, and otherwise invalid data. An offline
    * device therefore reports Offline even if the response also carries an auth error.
    */
   protected AdEvent.FailedSelectAdsCause getFailedAdsCause(AdEngineResult result) {
      if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
         return AdEvent.FailedSelectAdsCause.Offline;
      }
      
      if (result.getHttpResponse().getStatusCode() != 200) {
         return AdEvent.FailedSelectAdsCause.Http;
      }

      if (result.hasCoreAuthExceptionError()) {
         return AdEvent.FailedSelectAdsCause.AuthException;
      }

      if (result.hasAuthSessionExpiredError()) {
         return AdEvent.FailedSelectAdsCause.AuthExpired;
      }
      
      if (!result.hasData()) {
         return AdEvent.FailedSelectAdsCause.NoData;
      }
      
      return AdEvent.FailedSelectAdsCause.InvalidData; 
   }

   /**
    * Passes the result's error message along with the timings and cause.
    */
   protected void reportSelectAdsFailure(List<String> slotNames,
         String adRequestId, long totalMs, long callMs, long authMs, long prepareSelectAdsMs,
         AdEvent.FailedSelectAdsCause failedAdsCause, AdEngineResult result) {
      if (mReportService != null) {
         mReportService.reportSelectAdsFailed(slotNames, adRequestId,
            totalMs, callMs, authMs, prepareSelectAdsMs, failedAdsCause, result.getErrorMessage());
      }
   }
   
   protected void reportSelectAdsSuccess(List<String> slotNames, String adRequestId,
           long totalMs, long callMs, long authMs, long prepareSelectAdsMs, long csRatingWaitMs) {
       if (mReportService != null) {
           mReportService.reportSelectAdsCompleted(slotNames, adRequestId,
               totalMs, callMs, authMs, prepareSelectAdsMs, csRatingWaitMs);
       }
   }
   
   @Override
   public void reportEvents(final List<AdEvent> events, final ReportEventsListener listener) {
      // Reports go with no targeting overrides. The listener gets the same event list back either
      // way, plus the result's retry hint and message on failure.
      this.callAdEngine(new ReportCall(mContext, events, mClientId), null, new TimestampedCompletionBlock<ReportResult>() {

         @Override
         public void onComplete(ReportResult result) {
            if (result.isSuccess()) {
               listener.onReportedEvents(events);
            } else {
               listener.onFailedToReportEvents(events, result.shouldRetry(), result.getErrorMessage());
            }
        }});
   }
   
   /**
    * Tries WebSettings on API 17 and later, then the settings of a throwaway WebView. If creating
    * the WebView throws, it falls back to the http.agent system property.
    */
   private String getDefaultUserAgent(Context context) {
       String userAgent = "";
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
           userAgent = getDefaultUserAgentNewApi();
       }
       
       // A null or empty value falls through, including the empty string left on older APIs.
       if (userAgent != null && !TextUtils.isEmpty(userAgent)) {
           return userAgent;
       }
       
       try {
            WebView webView = new WebView(context);
            String ua = webView.getSettings().getUserAgentString();
            // The WebView is destroyed right after its settings are read.
            webView.destroy();
            return ua;
       } catch (Exception e) {
          if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, 
                    "Could not get default user agent from WebView", e);
          }
          return System.getProperty("http.agent");
       }

   }
   
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   private String getDefaultUserAgentNewApi() {
       try {
            // Any exception becomes null, which sends getDefaultUserAgent to the WebView fallback.
            return WebSettings.getDefaultUserAgent(mContext);
       } catch (Exception e) {
          if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, 
                    "Could not get default user agent from WebSettings", e);
          }
          return null;
       }
   }

   
   // Helper methods -- shared

   private void initializeUserSession(final DapiAnonAuthHandler.AnonAuthCallback callback) {
      // Before start or after destroy there is no auth handler. The callback gets an error, which
      // callDapi turns into an error result.
      if (mAuthWorkerThreadHandler == null) {
         callback.onError("AuthWorker unavailable");
         return;
      }
      
      // A cached session is used as it is, unless the callback forces a refresh; a refresh is
      // requested when there is none or when it is forced.
      AnonymousSession userSession = mAuthWorkerThreadHandler.getUserSession();

      if (userSession != null && !callback.mForceRefresh) {
         callback.onSuccess(userSession);
         return;
      }

      // Reached only when no session is cached or a refresh is forced; refreshNow then delivers
      // the new session or an error to the callback.
      if (userSession == null || callback.mForceRefresh) {
         mAuthWorkerThreadHandler.refreshNow(callback);
      }
      
   }

   
   /**
    * Writes global parameters first and overrides after them into one JSON object. That object
    * goes to the call along with the URL override and a debug flag that follows logging.
    */
   protected <Result extends AdEngineResult> void callAdEngine(final AdEngineMethodCall<Result> apiCall,
            AdTargetingParameters targetingParamOverrides, 
           final TimestampedCompletionBlock<Result> completion) {
        JSONObject targetingContext = new JSONObject();

        mGlobalTargetingParameters.addToJSON(targetingContext);
        if (targetingParamOverrides != null) {
            targetingParamOverrides.addToJSON(targetingContext);
        }
        apiCall.copyContextParameters(targetingContext);
        apiCall.setAdEngineURLOverride(mAdEngineUrlOverride);
        apiCall.setDebugMode(AdLog.isEnabled());
        
        callDapi(apiCall, false, completion);
    }
   
    /**
     * Makes at most two passes. The first uses the cached session; an expired-session or core-auth
     * error repeats the whole call with a forced refresh, and the second pass's result goes to
     * completion whatever it is.
     */
    private <Result extends AdEngineResult> void callDapi(
            final ApiCall<Result> apiCall, 
            final boolean forceRefresh,
            final TimestampedCompletionBlock<Result> completion) {
        final long startInitAuth = System.currentTimeMillis();  
        initializeUserSession(new DapiAnonAuthHandler.AnonAuthCallback(forceRefresh) {

            @Override
            public void onSuccess(AnonymousSession authenticatedSession) {
                // Measured from this pass's own start, so a retry replaces the first pass's auth
                // time.
                completion.authMs = System.currentTimeMillis() - startInitAuth;
                final long startCall = System.currentTimeMillis();
                // success
                apiCall.setToken(authenticatedSession.getApiToken());
                apiCall.execute(new CompletionBlock<Result>() {

                    @Override
                    public void onComplete(Result result) {
                        completion.callMs = System.currentTimeMillis() - startCall;
                        
                        if (result.hasAuthSessionExpiredError() || result.hasCoreAuthExceptionError()) {
                            if (forceRefresh) {
                                // already attempted force refresh, and call still failed; let it go
                                completion.callMs = System.currentTimeMillis() - startCall;
                                completion.onComplete(result);
                            } else {
                                // force refresh and retry
                                callDapi(apiCall, true, completion);
                            }
                        } else {
                            // not an authorization error; we can let go
                            completion.onComplete(result);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                completion.authMs = System.currentTimeMillis() - startInitAuth;
                // something bad happened with the auth provider
                // treat as network error
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Failed to initialize DAPI: " + errorMessage);
                }
                // Wraps the auth failure in a response built from the message, so callers see an
                // ordinary failed result that getFailedAdsCause can classify.
                Result errorResult = apiCall.createResult(new SimpleHttpResponse(errorMessage));
                completion.onComplete(errorResult);
            }

        });
    }
   
   /**
    * Posts on the handler created in start.
    */
   protected void runOnMainThread(Runnable r) {
      mMainHandler.post(r);
   }
   
   /**
    * Carries every request value and timing through the callbacks, so the outer listener can
    * report without keeping its own state.
    */
   protected interface SelectAdsInternalListener {
       void onSuccess(SelectAdsResult result, 
               List<String> slotNames,
               String adRequestId,
               AdTargetingParameters targetingParamOverrides, 
               long callMs, long authMs, long selectAdsStartTime, 
               long prepareSelectAdsMs, int retryCount );
       void onFailure(SelectAdsResult result, 
               List<String> slotNames,
               String adRequestId,
               AdTargetingParameters targetingParamOverrides, 
               long callMs, long authMs, long selectAdsStartTime, 
               long prepareSelectAdsMs, int retryCount, 
               AdEvent.FailedSelectAdsCause failedAdsCause );
   }
   
   /**
    * Example: 40961, 40963 and 40964 give false, while 40960, 40965 and -1 give true.
    */
   private boolean shouldRetryForCompleteActivityError(int errorCode) {
      if (errorCode >= E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD && 
          errorCode <= E_W2E_REWARD_CLAIMED) {
         return false;
      }
      
      return true;
   }
}
