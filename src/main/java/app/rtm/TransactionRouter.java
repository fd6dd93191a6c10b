/*
 * Routes each JSON text response to the callback registered for its "transaction" value. When that
 * value is missing or empty, the response goes to a single fallback handler instead. Each callback
 * is used once: dispatch removes it after calling it, so a second response with the same
 * transaction returns false. registerHandler must run before the matching response arrives.
 */
package app.rtm;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonMessage Transaction路由器&Event Responder
 */
public class TransactionRouter {

    public interface JsonHandler {
        void handle(JSONObject json);
    }

    public Map<String, TransactionCallback> handlers = new HashMap<>();

    public JsonHandler fallbackHandler;

    public void setFallbackHandler(JsonHandler handler) {
        this.fallbackHandler = handler;
    }

    public void registerHandler(String transaction, TransactionCallback callback) {
        if (handlers == null) {
            handlers = new HashMap<>();
        }
        handlers.put(transaction, callback);
    }

    /**
     * 分发响应消息
     *
     * @param responseText 一条JsonMessage消息响应
     * @return 消息分发结果
     */
    public boolean dispatch(String responseText) {
        JSONObject responseJson = null;
        String transaction = null;

        try {
            // Text that is not a JSON object is logged and returns false, and nothing else is
            // called.
            responseJson = new JSONObject(responseText);
            transaction = responseJson.optString("transaction");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (responseJson == null) {
            return false;
        }

        if (!TextUtils.isEmpty(transaction)) {
            // Responding to a request
            if (handlers.containsKey(transaction)) {
                TransactionCallback callback = handlers.get(transaction);
                if (callback != null) {
                    if (TransactionCallback.isJsonResponse(callback)) {        // 响应json
                        // Error detection is a substring test over the raw text. Any occurrence of
                        // "error" or "error_code", even inside a value such as a message body,
                        // sends the response to onJsonError.
                        if (responseText.contains(JanusMessageTypes.ERROR) || responseText.contains("error_code")) {
                            callback.onJsonError(responseJson);
                        } else {
                            callback.onJsonSuccess(responseJson);
                        }
                    } else {                                                   // 响应text
                        callback.onRawResponse(responseText);
                    }
                    // Removal happens only after the callback returns. If the callback throws, the
                    // entry stays registered.
                    handlers.remove(transaction);
                } else {
                    // no transaction found
                    return false;
                }
            } else {
                // no transaction found
                return false;
            }
        } else {
            // Fallback to handle out of band events
            if (fallbackHandler != null) {
                fallbackHandler.handle(responseJson);
            }
        }

        return true;
    }

    /**
     * Base callback with empty methods, so subclasses override only the ones they need. jsonMode
     * decides whether onJsonSuccess/onJsonError or onRawResponse is called.
     */
    public static class TransactionCallback {

        // 是否返回json
        public boolean jsonMode;

        public TransactionCallback(boolean jsonMode) {
            this.jsonMode = jsonMode;
        }

        public static boolean isJsonResponse(TransactionCallback callback) {
            return callback.jsonMode;
        }

        public void onRawResponse(String response) {
        }

        public void onJsonSuccess(JSONObject response) {
        }

        public void onJsonError(JSONObject response) {
        }
    }
}
