/*
 * Builds one HTTP request from a base URL and string parameters, sends it synchronously through
 * the shared OkHttp client, and keeps the response status and body text for the caller to read.
 * Callers add parameters with addParam, then call send, which places them as path segments, as a
 * query string or as a form body. execute copies the stored headers onto the request, runs it and
 * closes the response. The static cookie helpers read, add and clear the one cookie jar that every
 * request shares.
 */
package com.melvarex.games.minhato.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiRequest {

    private Map<String, String> params;

    private Map<String, String> headers;
    private String url;
    private String body;
    private int statusCode;
    private String statusMessage;

    public enum Method {
        GET, POST, REST
    }

    public ApiRequest(String url) {
        this.url = url;
        this.params = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();
    }

    public static void clearCookies() {
        HttpClients.getCookieJar().clear();
    }

    public static void setCookie(String name, String value, Date expires, String domain, String path) {
        HttpClients.getHttpClient();
        // expires must not be null, since its millisecond time becomes the cookie's expiry; the
        // cookie is marked httpOnly and secure, so the jar sends it only over HTTPS.
        Cookie cookie = new Cookie.Builder().domain(domain).path(path).expiresAt(expires.getTime()).name(name).value(value).httpOnly().secure().build();
        HttpClients.getCookieJar().add(cookie);
    }

    private void execute(Request request) {
        OkHttpClient okHttpClient = getClient();
        Request.Builder requestBuilder = request.newBuilder();
        // header() replaces any header of the same name already on the request rather than adding
        // a second value.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String key = header.getKey();
            String value = header.getValue();
            requestBuilder.header(key, value);
        }
        request = requestBuilder.build();

        ResponseBody responseBody = null;
        Response response = null;

        try {
            // The call blocks the calling thread until the whole response arrives or the call
            // fails.
            response = okHttpClient.newCall(request).execute();
            statusCode = response.code();
            statusMessage = response.message();
            responseBody = response.body();
            // string() reads the entire body into memory as text.
            body = responseBody.string();
        } catch (java.net.SocketTimeoutException e) {
            HttpClients.resetClient();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both are closed whether or not reading succeeded, so the connection is released on
            // every path.
            if (responseBody != null) {
                responseBody.close();
            }
            if (response != null) {
                response.close();
            }
        }
    }

    public static List<Cookie> getCookies() {
        return HttpClients.getCookieJar().getCookies();
    }

    private OkHttpClient getClient() {
        return HttpClients.getHttpClient();
    }

    /**
     * The only checked exception comes from URLEncoder with the "UTF-8" charset name; results are
     * read afterwards through getBody and getStatusCode.
     */
    public void send(Method method) throws UnsupportedEncodingException {
        Request request = null;
        String fullUrl = "";
        Iterator<Map.Entry<String, String>> it;
        String key;

        switch (method) {

        case REST:
            //each param key should be an increasing int value 1 - n on request
            for (int i = 1; i < params.size() + 1; i++) {
                key = Integer.toString(i);
                if (params.containsKey(key)) {
                    fullUrl = fullUrl + "/" + URLEncoder.encode(params.get(key), "UTF-8");
                }
            }
            fullUrl = url + fullUrl;
            request = new Request.Builder().url(fullUrl).build();
            break;
        case GET:
            String andPrefix = "";
            // Values are URL-encoded but keys are not, and pairs follow HashMap order, so their
            // order is unspecified. For example, {"q":"a&b"} appends "?q=a%26b". With no params
            // the URL is used unchanged.
            if (!params.isEmpty()) {
                fullUrl = fullUrl + "?";

                it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    String getParam = pairs.getKey() + "=" + URLEncoder.encode(pairs.getValue(), "UTF-8");

                    fullUrl = fullUrl + andPrefix + getParam;
                    andPrefix = "&";
                }

            }
            fullUrl = url + fullUrl;
            request = new Request.Builder().url(fullUrl).build();
            break;
        case POST:
            // FormBody encodes names and values itself, so raw strings are added here.
            it = params.entrySet().iterator();
            FormBody.Builder formBuilder = new FormBody.Builder();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                formBuilder.add(pairs.getKey(), pairs.getValue());
            }
            FormBody formBody = formBuilder.build();

            request = new Request.Builder().url(url).post(formBody).build();

            break;
        default:
            return;
        }

        execute(request);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
