/*
 * Sends JSON requests over an Android Volley queue and reports each outcome to a VolleyCallback.
 * Every request method first checks for an active connection; if there is none, it calls
 * onConnectionError and queues nothing. Otherwise it turns optional parameters into a URL with
 * createUrl and builds a Volley request whose headers come from createMapFromJSONObject. It then
 * applies one shared retry policy, disables caching and adds the request to the queue. Server
 * errors are repacked into a JSONObject holding the HTTP status and the parsed error body, and the
 * shared request field lets callLastRequestAgain re-queue a request.
 */
package de.dallavo.buggyfit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance creates its own request queue in the constructor, and all request methods of that
 * instance share the queue and the request field.
 */
class MyVolley {
    /**
     * Used to look up the connectivity service in checkConnectivity; the constructor also passes
     * it to Volley to build the queue.
     */
    private Context context;
    /**
     * The most recently built request, and in getObject the one that failed last, so that
     * callLastRequestAgain from an error callback repeats the failed request.
     */
    private Request request;
    /**
     * Per-attempt timeout of 300000 ms, that is 300 s. DefaultRetryPolicy adds timeout times
     * BACKOFF_MULT on each retry, so with MAX_RETRIES 2 and a multiplier of 1.0 the three attempts
     * wait up to 300 s, 600 s and 1200 s.
     */
    private static final int TIMEOUT_MS = 300000;
    private static final int MAX_RETRIES = 2;
    private static final float BACKOFF_MULT = 1.0f;
    private RequestQueue mRequestQueue;

    MyVolley(Context context){
        this.context = context;
        mRequestQueue = Volley.newRequestQueue(context);
        mRequestQueue.start();
    }

    /**
     * Returns true only when there is an active network that reports itself connected; a missing
     * active network counts as offline.
     */
    private boolean checkConnectivity(){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !(cm.getActiveNetworkInfo().isConnected())) {
            return false;
        }
        return true;
    }

    /**
     * Issues a GET whose optional body is sent as JSON and whose response must be a JSON object,
     * delivered to onSuccess; failures go to onError in the form built below. Unlike the other
     * methods, it also points the request field at a failed request, so onError can call
     * callLastRequestAgain to repeat it.
     */
    void getObject(final VolleyCallback callback, String url, final JSONObject header, JSONObject body, JSONObject getParams){

        if (!checkConnectivity()){
            callback.onConnectionError();
            return;
        }
        // Null or empty parameters leave the URL as given; otherwise createUrl returns null if
        // reading a value throws.
        if(getParams != null && getParams.length() != 0) {
            url = createUrl(url, getParams);
        }

        request = new JsonObjectRequest(Request.Method.GET, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // With a server response, the error report holds status and, when the error body
                // parses as a JSON object, body. For example, a 404 with body {"msg":"x"} gives
                // {"status":404,"body":{"msg":"x"}}. A body that is not a JSON object is left out,
                // and an error without a response, such as a timeout, yields an empty object.
                JSONObject jres = new JSONObject();
                if(error.networkResponse != null){
                    try {
                        jres.put("status", error.networkResponse.statusCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String body = "";
                    if(error.networkResponse.data != null) {
                        // StandardCharsets exists only from API 19; older versions look up the
                        // same UTF-8 charset by name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } else {
                            body = new String(error.networkResponse.data,
                                    Charset.forName("UTF-8"));
                        }

                        try {
                            jres.put("body", new JSONObject(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onError(jres);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt from the JSONObject each time Volley asks for them, without
                // the id key and with empty values sent as a single space.
                return createMapFromJSONObject(header);
            }

            @Override
            public void deliverError(VolleyError error) {
                // Volley calls deliverError, which then invokes the error listener, so the field
                // already refers to this failed request when onError runs, even if newer requests
                // were built since.
                request = this;
                super.deliverError(error);
            }
        };
        RetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // Turns off Volley's response cache for this request, so the answer comes from the server
        // rather than from a stored response.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Follows the same flow as getObject, but the response must be a JSON array and goes to
     * onSuccessArray. Without a deliverError override, the request field keeps whichever request
     * was built last.
     */
    void getArray(final VolleyCallback callback, String url, final JSONObject header, JSONArray body, JSONObject getParams){

        if (!checkConnectivity()){
            callback.onConnectionError();
            return;
        }
        if(getParams != null && getParams.length() != 0) {
            url = createUrl(url, getParams);
        }

        request = new JsonArrayRequest(Request.Method.GET, url, body,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccessArray(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject jres = new JSONObject();
                if(error.networkResponse != null){
                    try {
                        jres.put("status", error.networkResponse.statusCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String body = "";
                    if(error.networkResponse.data != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } else {
                            body = new String(error.networkResponse.data,
                                    Charset.forName("UTF-8"));
                        }

                        try {
                            jres.put("body", new JSONObject(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onError(jres);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return createMapFromJSONObject(header);
            }
        };
        RetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Sends body as JSON in a POST; postparams are not put in the body but appended to the URL by
     * createUrl.
     */
    void post(final VolleyCallback callback, String url, final JSONObject header, JSONObject body, JSONObject postparams){
        if (!checkConnectivity()){
            callback.onConnectionError();
            return;
        }
        if(postparams != null && postparams.length() != 0) {
            url = createUrl(url, postparams);
        }

        request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject jres = new JSONObject();
                if(error.networkResponse != null){
                    try {
                        jres.put("status", error.networkResponse.statusCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String body = "";
                    if(error.networkResponse.data != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } else {
                            body = new String(error.networkResponse.data,
                                    Charset.forName("UTF-8"));
                        }

                        try {
                            jres.put("body", new JSONObject(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onError(jres);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return createMapFromJSONObject(header);
            }
        };
        RetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Works like post with the PUT method: postdata is the JSON body and postparams go into the
     * URL.
     */
    void put(final VolleyCallback callback, String url, final JSONObject header, JSONObject postdata, JSONObject postparams){
        if (!checkConnectivity()){
            callback.onConnectionError();
            return;
        }

        if(postparams != null && postparams.length() != 0) {
            url = createUrl(url, postparams);
        }

        request = new JsonObjectRequest(Request.Method.PUT, url, postdata,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject jres = new JSONObject();
                if(error.networkResponse != null){
                    try {
                        jres.put("status", error.networkResponse.statusCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String body = "";
                    if(error.networkResponse.data != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } else {
                            body = new String(error.networkResponse.data,
                                    Charset.forName("UTF-8"));
                        }

                        try {
                            jres.put("body", new JSONObject(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onError(jres);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return createMapFromJSONObject(header);
            }
        };
        RetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Sends a DELETE without a body. Its error report differs: when there is no server response it
     * still sets status 0 and a body with status 0 and a no-response message, so callers see both
     * keys even for timeouts.
     */
    void delete(final VolleyCallback callback, String url, final JSONObject header, JSONObject getParams){
        if (!checkConnectivity()){
            callback.onConnectionError();
            return;
        }

        if(getParams != null && getParams.length() != 0) {
            url = createUrl(url, getParams);
        }

        request = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject jres = new JSONObject();
                if(error.networkResponse != null){
                    try {
                        jres.put("status", error.networkResponse.statusCode);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    String body = "";
                    if(error.networkResponse.data != null){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } else {
                            body = new String(error.networkResponse.data,
                                    Charset.forName("UTF-8"));
                        }

                        try {
                            jres.put("body", new JSONObject(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        jres.put("status", 0);
                        // org.json's parser accepts the single-quoted strings in this literal.
                        jres.put("body", new JSONObject("{'status':0,'msg':'no response'}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                callback.onError(jres);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return createMapFromJSONObject(header);
            }
        };
        RetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        request.setRetryPolicy(policy);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Re-queues the request in the field, with its original callbacks: from an error callback of
     * getObject the failed one, otherwise the one built last. It only works after at least one
     * request was built; before that the field is null.
     */
    void callLastRequestAgain(){
        mRequestQueue.add(request);
    }

    /**
     * Turns a JSONObject into a header map: a null argument gives an empty map, the id key is
     * skipped (createUrl treats id as a path segment), and an empty value becomes a single space.
     * For example, {"Token":"","id":"5"} gives {Token=" "}. Any JSONException makes it return null
     * rather than a partial map.
     */
    private Map<String, String> createMapFromJSONObject(JSONObject data){
        Map<String, String> m = new HashMap<>();
        String value;

        if(data == null) return m;

        try {
            Iterator<?> keys = data.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                if(key.equals("id")){
                    continue;
                }

                if(data.getString(key) == null || data.getString(key).equals("")){
                    value = " ";
                } else {
                    value = data.getString(key);
                }
                m.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return m;
    }

    /**
     * Builds the request URL: the value of id is URL-encoded and appended straight to url with no
     * separator. Every other key with a non-empty value becomes key=value, the first after '?' and
     * the rest after '&'; keys are appended as they are and values are encoded. With url "users/"
     * and {"id":"7","q":"a b"} in that key order, the result is "users/7?q=a+b", while an id met
     * after other keys lands after the query string. Returns null when a value cannot be read.
     */
    private String createUrl(String url, JSONObject params){
        StringBuilder b = null;

        try {
            b = new StringBuilder(url);
            boolean firstParam = true;
            Iterator<?> keys = params.keys();
            while(keys.hasNext() ){
                String key = (String)keys.next();
                if(key.equals("id")){
                    b.append(URLEncoder.encode(params.getString(key), "UTF-8"));
                    continue;
                }

                // Empty values are skipped entirely, so they add neither a separator nor the key.
                if(params.getString(key) == null || params.getString(key).equals("")){
                    continue;
                } else {
                    if(firstParam) {
                        b.append("?");
                        firstParam = false;
                    }else
                        b.append("&");

                    b.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return b.toString();
    }

    /**
     * Reads the stream to its end in chunks of up to 1024 bytes and returns everything read as one
     * array; an empty stream yields an empty array. The stream is not closed here, so the caller
     * keeps ownership of it.
     */
    byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // read returns -1 only at end of stream and may fill fewer than 1024 bytes, so only len
        // bytes of each chunk are copied.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
