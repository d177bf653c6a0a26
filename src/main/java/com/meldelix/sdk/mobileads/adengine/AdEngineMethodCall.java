package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.service.ApiCall;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the ad engine plugin. Every call sends the client id, its context parameters, the
 * client storage values and the debug flag next to its own arguments.
 *
 * @param <Result> type of AdEngineResult to return
 */
public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {
    private static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();

    /**
     * Read when a call is created, so a change affects later calls only.
     */
    private static volatile String sPluginName = "adEngine";

    protected final Context mContext;
    protected final int mClientId;
    private final JSONObject mContextParameters = new JSONObject();
    private boolean mDebugMode;

    protected AdEngineMethodCall(Context context, String method, int clientId) {
        super(sPluginName, method);
        mContext = context;
        mClientId = clientId;
    }

    public static void setPluginName(String pluginName) {
        sPluginName = pluginName;
    }

    public void setContextParameter(String name, Object value) {
        try {
            mContextParameters.put(name, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to set context parameter " + name, e);
        }
    }

    /**
     * Copies every entry of the given object into the context parameters, replacing equal names.
     */
    public void copyContextParameters(JSONObject parameters) {
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            setContextParameter(key, parameters.opt(key));
        }
    }

    /**
     * A non-empty URL replaces this call's URL; null or empty keeps it.
     */
    public void setAdEngineURLOverride(String url) {
        if (!TextUtils.isEmpty(url)) {
            setURL(url);
        }
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject args = new JSONObject();
        addArguments(args);
        args.put("clientId", mClientId);
        args.put("context", mContextParameters);
        args.put("clientStorage", AdEngineClientStorage.getSharedStorage(mContext).getValuesAsJSON());
        args.put("debug", mDebugMode);
        return args;
    }

    /**
     * Puts the method's own arguments.
     */
    protected abstract void addArguments(JSONObject args) throws JSONException;
}
