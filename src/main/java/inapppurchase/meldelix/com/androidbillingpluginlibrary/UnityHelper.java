/*
 * Sends the billing plug-in's results to Unity as JSON text, through UnityPlayer.UnitySendMessage,
 * to the named game object's callback method. Every message starts from a map built by status, or
 * by error, which adds a code after the status. Each public method then adds its own keys and
 * hands the map to send, which turns it into a JSONObject string. Every message goes through send.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the billing plug-in's results to Unity, one JSON message per call:
 * success {"status":"success","data":{..}}, error {"status":"error","code":n,"message"|"data"|
 * "diagnostics"|"exception":..}, log {"status":"log","tag":..,"level":n,"code":n,"diagnostics":..}.
 */
public class UnityHelper
{
    public static void UnitySendSuccessMessage(String gameObjectName, String callback, Map<String, Object> data)
    {
        Map<String, Object> message = status("success");
        // The caller's map ends up nested under "data" in the JSON text.
        message.put("data", data);
        send(gameObjectName, callback, message);
    }

    public static void UnitySendErrorMessage(String gameObjectName, String callback, int code)
    {
        // Gives the smallest error message, for example {"status":"error","code":3}.
        send(gameObjectName, callback, error(code));
    }

    public static void UnitySendErrorMessage(String gameObjectName, String callback, int code, String errorMessage)
    {
        Map<String, Object> message = error(code);
        message.put("message", errorMessage);
        send(gameObjectName, callback, message);
    }

    public static void UnitySendErrorMessage(String gameObjectName, String callback, int code, Map<String, Object> data)
    {
        Map<String, Object> message = error(code);
        message.put("data", data);
        send(gameObjectName, callback, message);
    }

    public static void UnitySendErrorWithDiagnostics(String gameObjectName, String callback, int code, String diagnostics)
    {
        Map<String, Object> message = error(code);
        message.put("diagnostics", diagnostics);
        send(gameObjectName, callback, message);
    }

    public static void UnitySendNativeException(String gameObjectName, String callback, Exception exception, String diagnostics)
    {
        Map<String, Object> message = status("error");
        // This error has no "code" key, unlike the other error senders. toString gives the
        // exception class name followed by its message.
        message.put("exception", exception.toString());
        message.put("diagnostics", diagnostics);
        send(gameObjectName, callback, message);
    }

    /**
     * @param level The android.util.Log priority of the entry.
     */
    public static void UnitySendLogMessage(String gameObjectName, String callback, String tag, int level, int code, String diagnostics)
    {
        Map<String, Object> message = status("log");
        message.put("tag", tag);
        // level is a log priority, so an error-level entry carries 6, for example
        // {"status":"log","tag":"IAP","level":6,"code":2,"diagnostics":"..."}.
        message.put("level", level);
        message.put("code", code);
        message.put("diagnostics", diagnostics);
        send(gameObjectName, callback, message);
    }

    private static Map<String, Object> status(String status)
    {
        // A LinkedHashMap keeps "status" as the map's first entry, with the other keys in the
        // order they were added.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("status", status);
        return message;
    }

    private static Map<String, Object> error(int code)
    {
        Map<String, Object> message = status("error");
        // Added right after "status", so in error maps the code comes before any message, data or
        // diagnostics.
        message.put("code", code);
        return message;
    }

    private static void send(String gameObjectName, String callback, Map<String, Object> message)
    {
        // The message arrives as one compact JSON string, and the Unity side must parse it.
        UnityPlayer.UnitySendMessage(gameObjectName, callback, new JSONObject(message).toString());
    }
}
