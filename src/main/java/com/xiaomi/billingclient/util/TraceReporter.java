/*
 * Sends SDK tracking data as a JSON POST to a region-dependent host. buildUrl chooses the base
 * from the staging and preview constants and from the device region, buildPayload assembles the
 * JSON, and writeBody sets the headers and writes the body. The Authorization header is an MD5 of
 * the body concatenated with the Timestamp header value. sendTrace runs these steps in that order
 * on one connection.
 */
package com.xiaomi.billingclient.util;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.billingclient.config.Constants;
import com.xiaomi.billingclient.gateway.AppConfig;

/**
 * 埋点上报类
 */
public class TraceReporter {

    private static final String TAG = "TraceReporter";

    /**
     * Timeouts are 20 seconds for both connect and read, and doOutput is enabled so that writeBody
     * can send a request body.
     */
    private static HttpURLConnection openConnection(String path, String method) throws IOException {
        HttpURLConnection result = (HttpURLConnection) (new URL(path).openConnection());
        result.setRequestMethod(method);
        result.setConnectTimeout(20000);
        result.setReadTimeout(20000);
        result.setUseCaches(false);
        result.setDoInput(true);
        result.setDoOutput(true);
        return result;
    }

    /**
     * 构造请求参数，添加必要的信息。
     *
     * @return 新构造的参数
     */
    public static synchronized JSONObject buildPayload(int process) {
        JSONObject object = new JSONObject();
        try {
            object.put("process", process);
            object.put("packageName", AppConfig.getInstance().getPackageName());
            object.put("sdk_type", AppConfig.getInstance().getChannel());
            object.put("iap_sdk_v", 110);
            object.put("iap_sdk_system_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Headers must be set here, before getOutputStream connects, because HttpURLConnection rejects
     * request properties once connected. Empty content sets no headers and writes no body.
     */
    private static void writeBody(HttpURLConnection urlConnection, String content) throws IOException {
        if (!TextUtils.isEmpty(content)) {
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            if (contentBytes == null) {
                BillingUtils.log(TAG, "body is null");
                return;
            }

            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-type", "application/json; charset=UTF-8");

            // The same timestamp string is sent as the Timestamp header and hashed into
            // Authorization, so both headers refer to one value.
            final String systemTimestamp = String.valueOf(System.currentTimeMillis());
            urlConnection.setRequestProperty("Timestamp", systemTimestamp);
            urlConnection.setRequestProperty("Authorization", md5(content + systemTimestamp));

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.write(contentBytes);
            outputStream.close();
        }
    }

    /**
     * Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes "ff". Single digits are
     * zero-padded, so 10 becomes "0a", which gives 32 hex characters. Empty input, or a missing
     * MD5 algorithm, returns an empty string.
     */
    private static String md5(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] arr = digest.digest(source.getBytes());
            for (byte b : arr) {
                String data = Integer.toHexString(b & 0xFF);
                if (data.length() == 1) {
                    data = "0" + data;
                }
                builder.append(data);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every host string ends with a slash, and buildUrl relies on that before it appends the
     * region.
     */
    private static final String STAGING_BASE_URL = "https://staging-iap.billing.example/";
    private static final String HTTPS_PREFIX = "https://";
    private static final String PREVIEW_PREFIX = "preview-";
    private static final String TRACE_PATH = "trace/sdk";

    public static String buildUrl(String path) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(Constants.STAGING_ENABLED ? STAGING_BASE_URL : (HTTPS_PREFIX + (Constants.PREVIEW_ENABLED ? PREVIEW_PREFIX : "") + getRegionHost()));
        urlBuilder.append(DeviceUtils.getRegion());
        urlBuilder.append("/");
        urlBuilder.append(path);
        return urlBuilder.toString();
    }

    private static String getRegionHost() {
        // Uppercasing makes the match case-insensitive. European codes, including UK and EL as
        // well as IS and LI, map to the de host, RU and IN have their own hosts, and any other
        // code maps to the sgp host.
        String region = DeviceUtils.getRegion().toUpperCase();
        String host;
        switch (region) {
            case "AT":
            case "BE":
            case "BG":
            case "CY":
            case "CZ":
            case "DE":
            case "DK":
            case "EE":
            case "ES":
            case "FI":
            case "FR":
            case "GB":
            case "GR":
            case "HR":
            case "HU":
            case "IE":
            case "EL":
            case "IT":
            case "LV":
            case "LT":
            case "LU":
            case "MT":
            case "NL":
            case "PL":
            case "PT":
            case "RO":
            case "NO":
            case "SE":
            case "SI":
            case "UK":
            case "SK":
                host = "de-iap.billing.example/";
                break;
            case "IS":
            case "LI":
                host = "de-iap.billing.example/";
                break;
            case "RU":
                host = "ru-iap.billing.example/";
                break;
            case "IN":
                host = "in-iap.billing.example/";
                break;
            default:
                host = "sgp-iap.billing.example/";
        }
        return host;
    }

    @Deprecated
    public static void reportLegacyProcess(final int process) {
    }

    /**
     * Runs blocking network I/O on the calling thread. The request is sent when its response code
     * is read. Every exception is logged and dropped, and a connection that was opened is always
     * disconnected.
     */
    private static void sendTrace(int process) {
        HttpURLConnection connection = null;
        try {
            String url = buildUrl(TRACE_PATH);
            connection = openConnection(url, "POST");
            String payload = buildPayload(process).toString();
            writeBody(connection, payload);
            // The returned status code is not checked; reading it only makes the request complete.
            connection.getResponseCode();
        } catch (Exception e) {
            BillingUtils.log(TAG, "post exception : " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
