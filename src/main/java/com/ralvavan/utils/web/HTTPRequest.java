/*
 * Makes one blocking GET or POST with HttpURLConnection and keeps the outcome. Construction stores
 * the URL, method and arguments, and init resets the state. connect calls initHttpConnection,
 * which opens the connection, sets the method and, for POST, writes the arguments as the body.
 * connect then sends the request, reads a 200 body as a UTF-8 string and always disconnects.
 * Callers read isSuccess, getError and getResponseResult after connect. Subclasses override both
 * connect and initHttpConnection.
 */
package com.ralvavan.utils.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class HTTPRequest {

    /**
     * Connect timeout in milliseconds, about 20 seconds; only setConnectTimeout uses it.
     */
    protected static final int REQUEST_TIME_OUT = 20000;

    /**
     * Error codes stored in _error: zero for none, negative values for each failure stage.
     */
    public static final int NO_ERROR                  = 0;
    public static final int ERROR_UNKNOW              = -1;
    public static final int ERROR_PARAMETER_POST      = -2;
    public static final int ERROR_MALFORMED_URL       = -3;
    public static final int ERROR_OPEN_CONNECTION     = -4;
    public static final int ERROR_CONNECTION          = -5;
    public static final int ERROR_TIMEOUT			  = -6;

    protected HttpURLConnection _connection;
    protected String _url;
    protected AsyncHTTPRequest.HTTPRequestMethodType _methodType;
    protected HashMap<String, String> _args;
    protected String _responseString;

    protected boolean _isSuccess;
    protected int _error;

    public HTTPRequest(String url) {
        _url = url;
        init();
    }

    public HTTPRequest(String url, AsyncHTTPRequest.HTTPRequestMethodType methodType, HashMap<String, String> args) {
        _url = url;
        _methodType = methodType;
        _args = args;
        init();
    }

    /**
     * A null argument map becomes an empty one, so the POST body loop and subclasses can iterate
     * without a null check.
     */
    public void init() {
        _responseString = null;
        _connection = null;
        _isSuccess = false;
        _error = NO_ERROR;

        if(_args == null) {
            _args = new HashMap<String, String>();
        }
    }

    public void connect() {

        // Resetting here lets the same object be connected again with fresh results.
        _isSuccess = false;
        _error = NO_ERROR;


        initHttpConnection();

        // Skips connecting if opening the connection or writing the POST body already set an
        // error.
        if(_error == NO_ERROR) {

            try {

                _connection.connect();

                // Only 200 counts as success. A 404, for example, leaves _isSuccess false with
                // _error still NO_ERROR.
                if(_connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    _responseString = getStringFromStream(_connection.getInputStream());
                    _isSuccess = true;
                }

            } catch (SocketTimeoutException e) {
                _error = ERROR_TIMEOUT;
                e.printStackTrace();
            } catch (IOException e) {
                _error = ERROR_CONNECTION;
                e.printStackTrace();
            } catch (Exception e) {
                _error = ERROR_CONNECTION;
                e.printStackTrace();
            }
        }

        // On ferme la connection à l'url
        if(_connection != null) {
            // Runs on every path, including failures, once _connection has been created.
            _connection.disconnect();
        }
    }

    protected void initHttpConnection() {

        try {
            // Cible du flux
            URL url = new URL(_url);

            // Définition de la connexion
            _connection = (HttpURLConnection) url.openConnection();
            _connection.setConnectTimeout(REQUEST_TIME_OUT);
            
            // A null method type, as left by the one-argument constructor, falls through to GET.
            if(_methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST){

                // Methode de transfert
                _connection.setRequestMethod("POST");

                // Isole l'upload
                _connection.setDoOutput(true);

                OutputStream outputStream = null;

                try {

                    // Flux de sortie
                    outputStream = _connection.getOutputStream();


                    // Each pair is prefixed with "&". For example, {a=1, b=2} gives the body
                    // "&a=1&b=2", in HashMap order.
                    StringBuilder argsURLFormated = new StringBuilder();
                    Iterator<String> argsIterator = _args.keySet().iterator();

                    while (argsIterator.hasNext()) {
                        String argsKey = argsIterator.next();

                        argsURLFormated.append("&");
                        argsURLFormated.append(argsKey);
                        argsURLFormated.append("=");
                        argsURLFormated.append(_args.get(argsKey));

                    }

                    // getBytes uses the platform default charset.
                    outputStream.write(argsURLFormated.toString().getBytes());

                } catch (SocketTimeoutException e) {
                    _error = ERROR_TIMEOUT;
                    e.printStackTrace();
                } catch (IOException e) {
                    _error = ERROR_PARAMETER_POST;
                    e.printStackTrace();
                } finally {
                    // Flushing and closing in finally ends the body even when writing failed; a
                    // failure here also sets ERROR_PARAMETER_POST.
                    if(outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e) {
                            _error = ERROR_PARAMETER_POST;
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                _connection.setRequestMethod("GET");
            }
        } catch (MalformedURLException e) {
            _error = ERROR_MALFORMED_URL;
            e.printStackTrace();
        } catch (IOException e) {
            _error = ERROR_OPEN_CONNECTION;
            e.printStackTrace();
        } catch (Exception e) {
            _error = ERROR_OPEN_CONNECTION;
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return _isSuccess;
    }

    public int getError() {
        return _error;
    }

    /**
     * Returns null for a null stream; otherwise decodes the whole stream as UTF-8.
     */
    private static String getStringFromStream(InputStream inputStream) throws IOException {
        String result = null;

        if(inputStream != null) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(inputStream, writer, "UTF-8");

            result = writer.toString();
        }

        return result;
    }

    public String getResponseResult() {
        return _responseString;
    }


}
