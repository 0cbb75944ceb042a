/*
 * Checks for an available network, posts the account credentials as JSON to an authorization URL,
 * and hands a result code, error message, server URL and expiry time to a listener. run() does the
 * network check and calls the static connect(), which fills the static result fields. run() then
 * always posts updateResults to the given Handler, so the listener reads those fields on the
 * Handler's thread. getJSONDate() converts the server's expiry string into milliseconds.
 */
package com.weldarex.d2link;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.weldarex.d2link.interfaces.OnAuthorizationListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class D2LinkAuthorization extends Thread
{
    /**
     * Result codes passed to onResponse: 0 means authorized, and negative values name the step
     * that failed.
     */
    public static final int AUTHORIZE_NO_NETWORK = -1;
    public static final int AUTHORIZE_SEND_ERROR = -2;
    public static final int AUTHORIZE_RECEIVE_ERROR = -3;
    public static final int AUTHORIZE_JSON_ERROR = -4;
    public static final int AUTHORIZE_RESULT_ERROR = -5;
    public static final int AUTHORIZE_NO_RESULT = -6;

    public static final int AUTHORIZE_OK = 0;
    public static final int AUTHORIZE_UNKNOWN_ERROR = -999;

    /**
     * All results and settings except the Handler are static. They are shared by every instance,
     * and each constructor call replaces the URL, credentials and listener.
     */
    private static int _retCode = 0;
    private static String _errorMessage = "";
    private static long _expiryDate = 0;
    private static URL _authURL = null;
    private static ConnectivityManager _connMgr = null;
    private static String _serverURL = "";
    private static String _accountID = "ACCOUNT_ID_PLACEHOLDER";
    private static String _authorizationCode = "AUTHORIZATION_CODE_PLACEHOLDER";
    private static OnAuthorizationListener _listener;
    private Handler _handler;

    public D2LinkAuthorization(OnAuthorizationListener listener, Handler handler, ConnectivityManager connMgr, String authURL, String accountID, String authCode) throws Exception
    {
        _listener = listener;
        _handler = handler;
        _connMgr = connMgr;
        // A malformed URL makes the constructor throw, before any thread is started.
        _authURL = new URL(authURL);
        _accountID = accountID;
        _authorizationCode = authCode;
    }

    @Override
    public synchronized void run()
    {
        try
        {
            NetworkInfo nf = null;

            // With no ConnectivityManager, nf stays null and the run reports AUTHORIZE_NO_NETWORK.
            if (_connMgr != null)
                nf = _connMgr.getActiveNetworkInfo();

            if (nf != null && nf.isAvailable())
                connect();
            else
            {
                _retCode = AUTHORIZE_NO_NETWORK;
                _errorMessage = "No Internet connection.";
            }
        }
        catch (Exception e)
        {
            _retCode = AUTHORIZE_UNKNOWN_ERROR;
            _errorMessage = e.getMessage();
        }
        finally
        {
            // Posting through the Handler runs the listener on the Handler's thread, and the
            // finally block does this on every path.
            _handler.post(updateResults);
        }
    }

    /**
     * Reads the static fields when the Handler runs it, so it reports whatever the last run left
     * there.
     */
    final Runnable updateResults = new Runnable()
    {
        public void run()
        {
            _listener.onResponse(_retCode, _errorMessage, _serverURL, _expiryDate);
        }
    };

    /**
     * Reads line by line and adds "\n" after each line. A read error is printed and the text read
     * so far is returned, and the stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try
        {
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Sends the credentials as a JSON POST and fills the static result fields from the JSON reply;
     * failures become an error message instead of being thrown to the caller.
     */
    public static void connect()
    {
        HttpURLConnection httpConn = null;

        try
        {
            _errorMessage = "";
            httpConn = (HttpURLConnection) _authURL.openConnection();

            JSONObject jsData = new JSONObject();
            // The value of D2LinkActivity.sMCID is sent under the key IMEI.
            jsData.put("IMEI", D2LinkActivity.sMCID);
            jsData.put("AccountID", _accountID);
            jsData.put("AuthorizationCode", _authorizationCode);

            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/json");

            try
            {
                OutputStream os = httpConn.getOutputStream();
                os.write(jsData.toString().getBytes());
                os.close();
            }
            catch (IOException oex)
            {
                _retCode = AUTHORIZE_SEND_ERROR;
                // The inner handlers set the specific result code and rethrow; the outer catch
                // only copies the message into _errorMessage.
                throw new Exception("Error on sending data: " + oex.getMessage());
            }

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                try
                {
                    String result = convertStreamToString(httpConn.getInputStream());
                    JSONObject jsResult = new JSONObject(result);
                    if (jsResult != null && jsResult.length() > 0)
                    {
                        // getString throws JSONException when the key is missing, which is
                        // reported as AUTHORIZE_JSON_ERROR.
                        _errorMessage = jsResult.getString("ErrorMessage");
                        // A non-empty ErrorMessage from the server means refusal; the account ID
                        // and code are appended so the user can see what was sent.
                        if (_errorMessage.length() > 0)
                        {
                            _retCode = AUTHORIZE_RESULT_ERROR;
                            _errorMessage += "\nWith Account ID: " + _accountID + "\nAuthentication Code: " + _authorizationCode;
                        }
                        else
                        {
                            _retCode = AUTHORIZE_OK;
                            // The expiry arrives as a "/Date(...)/" string; getJSONDate returns -1
                            // when it cannot parse it.
                            _expiryDate = getJSONDate(jsResult.getString("ExpiryDate"));
                            _serverURL = jsResult.getString("ServerURL");
                        }
                    }
                    else
                    {
                        _retCode = AUTHORIZE_NO_RESULT;
                        _errorMessage = "No data";
                    }
                }
                catch (IOException iex)
                {
                    _retCode = AUTHORIZE_RECEIVE_ERROR;
                    throw new Exception("Error on receiving data: " + iex.getMessage());
                }
                catch (JSONException jsex)
                {
                    _retCode = AUTHORIZE_JSON_ERROR;
                    throw new Exception("Error on parsing data: " + jsex.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            _errorMessage = e.getMessage();
        }
        finally
        {
            try
            {
                // Disconnect errors are ignored so they cannot replace the result.
                if (httpConn != null)
                    httpConn.disconnect();
            }
            catch (Exception e)
            {
            }
        }
    }

    // Parses a "/Date(millis-HHMM)/" value into UTC milliseconds
    public static long getJSONDate(String jsDate)
    {
        // -1 marks a value that could not be parsed; any exception from indexOf, substring or
        // number parsing leaves it unchanged.
        long ret = -1;

        try
        {
            int pos1 = jsDate.indexOf("(");
            int pos2 = jsDate.indexOf("-");
            int pos3 = jsDate.indexOf(")");
            String dt = jsDate.substring(pos1 + 1, pos2);
            // The offset is taken from the second character after '-' up to the last two
            // characters before ')'. So "/Date(1500000000000-0500)/" gives dt "1500000000000" and
            // offset "5", and the result is 1500000000000 - 5*3600000 = 1499982000000. A value
            // with no '-' makes the first substring throw, giving -1.
            String offset = jsDate.substring(pos2 + 2, pos3 - 2);
            ret = Long.valueOf(dt) - (Long.parseLong(offset) * 60 * 60 * 1000);
        }
        catch (Exception e)
        {
        }

        return ret;
    }
}
