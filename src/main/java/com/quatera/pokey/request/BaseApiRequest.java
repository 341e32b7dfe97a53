package com.quatera.pokey.request;

import android.os.Handler;
import android.os.Looper;

import com.quatera.pokey.Version;
import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.configuration.Signature;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.Debug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * A signed request to the API server. It is sent off the main thread, and the listener gets it
 * back on the main thread, also when the server could not be reached.
 */
public abstract class BaseApiRequest {

    /**
     * The status of a request that got no answer.
     */
    public static final int NO_ANSWER = -1;

    private static final int TIMEOUT = 15000;

    private final RequestEventListener listener;
    private final String method;
    private final String path;
    private final String[] params;
    private int status = NO_ANSWER;
    private JSONObject result = null;

    /**
     * @param path the path below the API address
     * @param params names and values, in turn, of the form fields sent as the body
     */
    protected BaseApiRequest(RequestEventListener listener, String method, String path, String... params) {
        this.listener = listener;
        this.method = method;
        this.path = path;
        this.params = params;
    }

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFinished(BaseApiRequest.this);
                    }
                });
            }
        }).start();
    }

    private void send() {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            URL url = new URL(BaseUrl.getApiUrl() + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Api-Key", Signature.getApiKey());
            connection.setRequestProperty("X-Signature", Signature.sign(method, url.getPath(), body.toString()));
            connection.setRequestProperty("X-Client-Version", Version.getVersion());
            if (params.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            status = connection.getResponseCode();
            long serverTime = connection.getDate();
            if (serverTime != 0) {
                TimeServerSync.setTimeDifference(Settings.getAppContext(), serverTime - System.currentTimeMillis());
            }
            if (status / 100 == 2) {
                result = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            }
            connection.disconnect();
        } catch (Exception e) {
            Debug.log("Request " + getClass().getSimpleName() + " failed: " + e);
        }
    }

    /**
     * @return true for a 2xx answer whose body is a JSON object
     */
    public boolean isValid() {
        return status / 100 == 2 && result != null;
    }

    /**
     * @return the HTTP status, or {@link #NO_ANSWER}
     */
    public int getStatus() {
        return status;
    }

    public JSONObject getResult() {
        return result;
    }
}
