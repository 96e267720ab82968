/*
 * Sends requests to https URLs through an Apache DefaultHttpClient and hands any other URL to the
 * inherited HttpURLConnection path. For https, initHttpConnection builds a client whose scheme
 * registry maps "https" to port 443 through one single-connection manager. It also sets the
 * process-wide default hostname verifier for HttpsURLConnection. connect then always sends a POST
 * with the arguments as a UTF-8 form entity, whatever _methodType says. It shuts the connection
 * manager down afterwards, so each client serves only one request.
 */
package com.ralvavan.utils.web;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HTTPSRequest extends HTTPRequest {

    protected DefaultHttpClient _httpClient;
    protected Context _context;

    public HTTPSRequest(Context context, String url) {
        super(url);
        _context = context;
    }

    public HTTPSRequest(Context context, String url, AsyncHTTPRequest.HTTPRequestMethodType methodType, HashMap<String, String> args) {
        super(url, methodType, args);
        _context = context;
    }

    @Override
    public void connect() {

        URL url;
        try {
            // The URL is parsed here only to choose the path. A malformed URL sets
            // ERROR_MALFORMED_URL and returns with _isSuccess still false.
            url = new URL(_url);
            if(!url.getProtocol().toLowerCase().equals("https")) {
                super.connect();
                return;
            }
        } catch (MalformedURLException e1) {
            _error = ERROR_MALFORMED_URL;
            e1.printStackTrace();
            return;
        }

        // Fills _httpClient for https URLs.
        initHttpConnection();

        try {

            HttpPost httppost = new HttpPost(_url);

            // Add your data
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // _args is never null here, because init replaced a null map with an empty one.
            Iterator<String> argsIterator = _args.keySet().iterator();
            while (argsIterator.hasNext()) {
                String argsKey = argsIterator.next();
                params.add(new BasicNameValuePair(argsKey, _args.get(argsKey)));
            }


            // Pairs are form-encoded as UTF-8. For example, {a="1 2"} becomes the body "a=1+2".
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            // Execute HTTP Post Request
            HttpResponse response = _httpClient.execute(httppost);

            // Unlike the parent, a non-200 status here also sets ERROR_UNKNOW.
            if(response.getStatusLine().getStatusCode() == 200){
                _responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                _isSuccess = true;
            }
            else {
                _error = ERROR_UNKNOW;
            }
        } catch (ClientProtocolException e) {
            _error = ERROR_OPEN_CONNECTION;
            e.printStackTrace();
        } catch (IOException e) {
            _error = ERROR_OPEN_CONNECTION;
            e.printStackTrace();
        } finally {
            // Shutting the manager down releases its single connection, so this client cannot be
            // reused and a later connect builds a new one.
            if (_httpClient != null) {
                _httpClient.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    protected void initHttpConnection() {

        try {
            // Cible du flux
            URL url = new URL(_url);

            // Plain http goes to the parent, which sets up an HttpURLConnection instead.
            if(!url.getProtocol().toLowerCase().equals("https")) {
                super.initHttpConnection();
                return;
            }
        } catch (MalformedURLException e1) {
            // The parent then records ERROR_MALFORMED_URL itself.
            super.initHttpConnection();
            return;
        }

        try {

            // The browser-compatible verifier, passed to both the Apache socket factory and
            // HttpsURLConnection.
            HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            DefaultHttpClient client = new DefaultHttpClient();

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            // The cast holds because this constant is declared as an X509HostnameVerifier.
            socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
            // Only the https scheme is registered, so this client can serve only https on port
            // 443.
            registry.register(new Scheme("https", socketFactory, 443));
            // Reuses the temporary client's parameters for both the manager and the final client.
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
            _httpClient = new DefaultHttpClient(mgr, client.getParams());

            // Set verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        } catch (Exception e) {
            // On any setup failure, falls back to the parent's HttpURLConnection setup;
            // _httpClient keeps its earlier value.
            super.initHttpConnection();
        }
    }
}
