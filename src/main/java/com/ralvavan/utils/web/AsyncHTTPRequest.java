/*
 * Runs one HTTP call off the UI thread. doInBackground builds an HTTPSRequest when the object was
 * made with isCrypted true, otherwise a plain HTTPRequest, and calls its blocking connect.
 * onPostExecute then runs on the UI thread and sends the finished request to the listener's
 * success or failure method, together with the caller's tag. If no listener is set, the result is
 * dropped.
 */
package com.ralvavan.utils.web;

import android.os.AsyncTask;

import java.util.HashMap;

public class AsyncHTTPRequest extends AsyncTask<Void, Void, HTTPRequest> {

    public enum HTTPRequestMethodType {
        GET,
        POST
    }

    public interface AsyncHTTPRequestListener {
        public void onHTTPRequestSucceed(Object tag, HTTPRequest request);
        public void onHTTPRequestFailed(Object tag, HTTPRequest request);
    }

    protected String _url;
    protected HTTPRequestMethodType _methodType;
    protected HashMap<String, String> _args;
    protected Object _tag;
    protected boolean _isHTTPS;

    protected AsyncHTTPRequestListener _asyncHTTPRequestListener;

    public AsyncHTTPRequest(String url, HTTPRequestMethodType methodType, HashMap<String, String> args, Object tag ) {
        // Defaults to a plain, non-HTTPS request.
        this(url, methodType, args, tag, false);
    }

    public AsyncHTTPRequest(String url, HTTPRequestMethodType methodType, HashMap<String, String> args, Object tag, boolean isCrypted ) {
        _url = url;
        _methodType = methodType;
        _args = args;
        _tag = tag;
        _isHTTPS = isCrypted;
    }

    public Object getTag() {
        return _tag;
    }
    public void setTag(Object tag) {
        _tag = tag;
    }

    @Override
    protected HTTPRequest doInBackground(Void... params) {

        HTTPRequest request;
        if(_isHTTPS) {
            // The Context is passed as null.
            request = new HTTPSRequest(null, _url, _methodType, _args);
        }
        else {
            request = new HTTPRequest(_url, _methodType, _args);
        }

        // connect does not throw; any failure is recorded in the request's error code and success
        // flag.
        request.connect();

        return request;
    }

    @Override
    protected void onPostExecute(HTTPRequest result) {
        super.onPostExecute(result);

        // The branch depends only on isSuccess, so a non-200 answer also goes to
        // onHTTPRequestFailed.
        if(result.isSuccess()) {
            performHTTPRequestSucceed(_tag, result);
        }
        else {
            performHTTPRequestFailed(_tag, result);
        }
    }

    public String getURLRequest() {

        String output = _url;

        // Generate arguments
        if(_args != null && !_args.isEmpty()) {

            output += "?";

            // The flag puts "&" only between pairs, never before the first one.
            boolean isFirstArg = true;
            for(String key : _args.keySet()) {
                if(!isFirstArg) {
                    output += "&";
                }
                output += key + "=" + _args.get(key);
                isFirstArg = false;
            }
        }

        return output;
    }

    public AsyncHTTPRequestListener getAsyncHTTPRequestListener() {
        return _asyncHTTPRequestListener;
    }
    public void setAsyncHTTPRequestListener(AsyncHTTPRequestListener asyncHTTPRequestListener) {
        _asyncHTTPRequestListener = asyncHTTPRequestListener;
    }

    public void performHTTPRequestSucceed(Object tag, HTTPRequest request) {
        if(_asyncHTTPRequestListener != null) {
            _asyncHTTPRequestListener.onHTTPRequestSucceed(tag, request);
        }
    }

    public void performHTTPRequestFailed(Object tag, HTTPRequest request) {
        if(_asyncHTTPRequestListener != null) {
            _asyncHTTPRequestListener.onHTTPRequestFailed(tag, request);
        }
    }

}
