/*
 * Runs one HTTP request on an AsyncTask and delivers the parsed JSON, or an error, to an
 * HttpResponseListener on the main thread. onPreExecute checks connectivity and shows the optional
 * progress dialog or loader view. doInBackground performs a GET, or a POST when an entity is
 * given, and stores the body and status code. onPostExecute picks one of two JSON schemes by the
 * request URL and calls onAnswerReceived or onError. The response, responseCode and isUnavailable
 * fields carry results from the background thread to onPostExecute.
 */
package net.garnetix.http;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPartQuery extends AsyncTask<Void, Void, Void> {

    private static final String DATA = "data";
    private static final String CODE = "code";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String ERROR_FROM_API = "Error from api";
    private static final String UNEXPECTED_ERROR = "unexpected api error";

    /**
     * Codes passed to onError when parseCode meets these code names, so callers can compare
     * against them.
     */
    public static final int USER_NUMBER_NOT_FOUND = 22;
    public static final int DIALOG_NOT_FOUND = 777;

    /**
     * Used only for the progress dialog; null when the object is built through the view-based
     * constructors.
     */
    private final AppCompatActivity context;

    private final String httpRequest;
    private final HttpEntity params;

    private final HttpResponseListener listener;
    /**
     * Stays null if no body was read, for example on a timeout or an empty error stream;
     * onPostExecute reports null as an unexpected error.
     */
    private String response;

    private ProgressDialog progressDialog;

    /**
     * HTTP status of the request; stays 0 when no status was obtained.
     */
    protected int responseCode = 0;
    /**
     * Set on a socket timeout; makes the null-response error carry code 999 instead of 0.
     */
    protected boolean isUnavailable;
    private View loaderView, errorView;

    /**
     * Send multipart query message via host method
     *
     * @param httpRequest httpMethod api address method
     * @param params      http params
     * @param listener    listener
     * @param message     progress message to user-waiting report
     */
    public MultiPartQuery(String httpRequest, AppCompatActivity context, HttpResponseListener listener, HttpEntity params,
                          String message) {
        this.listener = listener;
        this.context = context;
        this.httpRequest = httpRequest;
        this.params = params;
        // The dialog is built only when both a message and an activity are given; otherwise none
        // is shown.
        if (message != null && context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Post-params query
     *
     * @param httpRequest httpMethod api address method
     * @param params      http params
     * @param listener    listener
     */
    public MultiPartQuery(String httpRequest, AppCompatActivity context, HttpResponseListener listener, HttpEntity params) {
        this(httpRequest, context, listener, params, null);
    }

    /**
     * Query message to server
     */
    public MultiPartQuery(String httpRequest, AppCompatActivity context, HttpResponseListener listener) {
        this(httpRequest, context, listener, null, null);
    }

    /**
     * Query message to host method without params
     *
     * @param httpRequest http httpMethod method
     * @param listener    listener
     */
    public MultiPartQuery(String httpRequest, HttpResponseListener listener) {
        this(httpRequest, listener, null);
    }

    /**
     * Query message to host method without params
     *
     * @param httpRequest http httpMethod method
     * @param listener    listener
     * @param view        layout to show progress or error view state response
     */
    public MultiPartQuery(String httpRequest, HttpResponseListener listener, View view) {
        // View-based constructors have no activity, so they never get a progress dialog; they look
        // up the progress_bar and error_view children instead.
        this(httpRequest, null, listener);
        if (view != null) {
            this.loaderView = view.findViewById(R.id.progress_bar);
            this.errorView = view.findViewById(R.id.error_view);
        }
    }

    /**
     * Post-params query
     *
     * @param httpRequest httpMethod method
     * @param listener    listener
     * @param view        layout to show progress or error view state response
     */
    public MultiPartQuery(String httpRequest, HttpResponseListener listener, HttpEntity params, View view) {
        this(httpRequest, null, listener, params);
        if (view != null) {
            this.loaderView = view.findViewById(R.id.progress_bar);
            this.errorView = view.findViewById(R.id.error_view);
        }
    }

    /**
     * Decoded with URL-safe Base64 at request time to give the name of an extra request header.
     */
    private byte[] encodedHeaderName = {
            81, 88, 86, 48, 97, 71, 57, 121, 97, 88, 112, 104, 100, 71, 108, 118, 98, 103, 61, 61, 10};

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (Garnetix.isConnectionAvailable()) {
            // progressDialog exists only when an activity was given, so context is non-null here;
            // the dialog is skipped while the activity is finishing.
            if (progressDialog != null && !context.isFinishing())
                progressDialog.show();
            if (loaderView != null) {
                loaderView.setVisibility(View.VISIBLE);
                // errorView is used without a null check, so a view passing progress_bar must also
                // contain error_view.
                errorView.setVisibility(View.GONE);
            }

        } else {
            // Without a connection the request never runs: the error view is shown, the listener
            // gets error_0 with code 560, and cancel(true) makes AsyncTask call onCancelled
            // instead of onPostExecute.
            if (loaderView != null) {
                if (loaderView instanceof SmoothProgressBar) {
                    ((SmoothProgressBar) loaderView).progressiveStart();
                }
                loaderView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            performError(Garnetix.getStr(R.string.error_0), 560);
            cancel(true);
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        executeUrlConnection();
        return null;
    }

    private void executeUrlConnection() {
        try {
            final URL url = new URL(httpRequest);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read and connect timeouts are 15 and 14 seconds; either one raises
            // SocketTimeoutException, caught below.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(14000);

            String headerValue;

            // The header value is Garnetix.string() when set; otherwise it is Garnetix.bytes()
            // decoded from Base64.
            if(Garnetix.string() == null) {
                headerValue = decodeBase64(Garnetix.bytes());
            }else{
                headerValue = Garnetix.string();
            }

            conn.addRequestProperty(decodeBase64(encodedHeaderName), headerValue);

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The User-Agent is the app version, a colon, and the system http.agent property.
            conn.addRequestProperty("User-Agent", Garnetix.getAppVersion() + ": " + System.getProperty("http.agent"));

            // No entity means GET; an entity switches to POST and writes the body before connect.
            if (params == null) {
                conn.setRequestMethod("GET");
            } else {
                setupPostParams(conn);
            }

            conn.connect();
            responseCode = conn.getResponseCode();
            // Only 200 reads the normal stream; other statuses read the error stream, which may be
            // null and then leaves response null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = HttpUtils.readStream(conn.getInputStream());
            } else {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    response = HttpUtils.readStream(errorStream);
                }
            }

            conn.disconnect();
        } catch (SocketTimeoutException e1) {
            isUnavailable = true;
        } catch (IOException e1) {
            e1.printStackTrace();
            if (Garnetix.isDebuggable()) {
                Garnetix.showToast(e1.getClass().getSimpleName());
            }
        }
    }

    /**
     * Starts the task without making callers pass an empty varargs array.
     */
    public void execute() {
        super.execute((Void[]) null);
    }

    /**
     * Decodes with the URL-safe Base64 alphabet and reads the bytes as UTF-8.
     */
    private String decodeBase64(byte[] value) {
        return new String(Base64.decode(value, Base64.URL_SAFE), Charset.forName("UTF-8"));
    }

    @SuppressWarnings("deprecation")
    private void setupPostParams(final HttpURLConnection pConn) throws IOException {
        pConn.setRequestMethod("POST");
        // Content length and type headers are taken from the entity before its body is written.
        pConn.addRequestProperty("Content-length", String.valueOf(params.getContentLength()));
        pConn.addRequestProperty(params.getContentType().getName(), params.getContentType().getValue());
        OutputStream pOS = pConn.getOutputStream();
        params.writeTo(pConn.getOutputStream());
        pOS.close();
    }

    @Override
    public void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (Garnetix.isDebuggable()) {
            Log.e("EXECUTED_REQUEST: ", httpRequest);
        }

        if (params != null && (params.getContentLength() > (2 * 16 * (1024 * 1024)))) {
            Garnetix.showToast(Garnetix.getStr(R.string.max_file_size_2mb));
        }

        if (loaderView != null) {
            loaderView.setVisibility(View.GONE);
        }
        // A null body is reported as "unexpected api error:" plus the status; for example, a
        // timeout before any status gives "unexpected api error:0" with code 999.
        if (response == null) {
            performError(UNEXPECTED_ERROR + ":" + responseCode, isUnavailable ? 999 : 0);
        } else {
            // URLs containing "login", "owner" or "auth" use the login scheme; every other answer
            // must carry an error object.
            boolean isBeautyServerRequest =
                    !httpRequest.contains("login") && !httpRequest.contains("owner") && !httpRequest.contains("auth");
            if (isBeautyServerRequest) {
                processBeautyResponse();
            } else {
                processLoginResponse();
            }
        }
        // Dismissed only after the listener has been called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A login-style answer succeeds when it has data, has no error, or has an error of 0; in the
     * last case "data" is set to the string "{}" before delivery. Any other error is reported
     * through onError with parseCode's code and the answer's message, or "unexpected api error"
     * when there is none.
     */
    private void processLoginResponse() {
        try {
            JSONObject json = new JSONObject(response);

            if (!json.isNull(DATA)) {
                // Valid json with data
                listener.onAnswerReceived(json);
            } else if (json.isNull(ERROR)) {
                // Json without data and without error
                listener.onAnswerReceived(json);
            } else if (json.getInt(ERROR) == 0) {
                // Json without data and with zero error
                json.put(DATA, "{}");
                listener.onAnswerReceived(json);
            } else { //Probably error json
                int code = parseCode(json);
                String errorMessage = UNEXPECTED_ERROR;
                if (!json.isNull(MESSAGE)) {
                    errorMessage = json.getString(MESSAGE);
                }
                performError(errorMessage, code);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a non-numeric error value, is reported with code 0.
            performError(UNEXPECTED_ERROR + ":" + responseCode, 0);
            if (Garnetix.isDebuggable()) {
                Garnetix.showToast(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Maps an error object to an int: one exact message text gives 5, a numeric code string gives
     * its value, and a null code string falls back to getInt. The names USER_NUMBER_NOT_FOUND and
     * DIALOG_NOT_FOUND give 22 and 777, and any other text gives 1. For example, code "0" returns
     * 0 and code "X" returns 1.
     */
    private int parseCode(JSONObject jsonObject) throws JSONException {
        JSON json = new JSON(jsonObject);
        String code = json.getString(CODE);
        String message = json.getString(MESSAGE);
        if (message != null && message.equals("Ключ доступа заблокирован, свяжитесь с администрацией проекта")) {
            return 5;
        } else if (StringUtils.isNumeric(code)) {
            return Integer.valueOf(code);
        } else if (code == null) {
            return json.getInt(CODE);
        } else if (code.equals("USER_NUMBER_NOT_FOUND")) {
            return USER_NUMBER_NOT_FOUND;
        } else if (code.equals("DIALOG_NOT_FOUND")) {
            return DIALOG_NOT_FOUND;
        } else {
            return 1;
        }
    }

    private void processBeautyResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // These answers must carry an error object; without one a JSONException is thrown and
            // an error is reported.
            JSONObject errorObject = json.getJSONObject(ERROR);
            // The code inside the error object decides the outcome: 0 delivers the whole answer,
            // and anything else reports the error object's message with that code.
            int code = parseCode(errorObject);
            if (code == 0) {
                listener.onAnswerReceived(json);
            } else {
                performError(errorObject.getString(MESSAGE), code);
            }
        } catch (JSONException e) {
            // A missing error object or message ends up here and is reported with code 0.
            performError(UNEXPECTED_ERROR + ":" + responseCode, 0);
            if (Garnetix.isDebuggable()) {
                Garnetix.showToast(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Every error reaches the listener's onError; the message is logged only in debuggable builds.
     */
    private void performError(String message, int responseCode) {
        if (Garnetix.isDebuggable()) {
            Log.e(ERROR_FROM_API, message);
        }
        listener.onError(message, responseCode);
    }
}
