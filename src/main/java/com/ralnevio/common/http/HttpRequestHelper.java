/*
 * Sends blocking HTTP GET and POST requests through the HttpRequest library and wraps the result
 * in a RequestResponseData. The String-body and header-less overloads end up in the byte-array
 * POST or the header-taking GET. Each of those passes a lambda to executeHttpRequest. That method
 * first checks the INTERNET permission against the application context, then runs the lambda. It
 * sets command to 0 when the lambda returns and to 1 when the library throws HttpRequestException,
 * in which case buffer holds a JSON error text.
 */
package com.ralnevio.common.http;

import android.Manifest;

import com.github.kevinsawicki.http.HttpRequest;
import com.ralnevio.common.utils.ApplicationUtil;
import com.ralnevio.common.utils.PermissionUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.util.Map;

public class HttpRequestHelper {

    public static RequestResponseData executePostHttpRequest(final String requestUrl, final String requestBody) {
        return executePostHttpRequest(requestUrl, requestBody, null);
    }

    public static RequestResponseData executePostHttpRequest(final String requestUrl, final String requestBody,
                                                      final Map<String, String> headers) {
        final byte[] bytes;
        if (requestBody != null) {
            // Encodes with the platform default charset, and a null body stays a null byte array.
            bytes = requestBody.getBytes();
        } else {
            bytes = null;
        }
        return executePostHttpRequest(requestUrl, bytes, headers);
    }

    public static RequestResponseData executeGetHttpRequest(final String requestUrl) {
        return executeGetHttpRequest(requestUrl, null);
    }

    public static RequestResponseData executePostHttpRequest(final String requestUrl, final byte[] requestBodyBytes,
                                                             final Map<String, String> headers) {
        // The lambda only fills buffer, and executeHttpRequest assigns command afterwards.
        return executeHttpRequest(requestResponse -> {
            final HttpRequest httpRequest =
                    HttpRequest.post(requestUrl)
                    .headers(headers)
                    .send(requestBodyBytes);
            final String response = httpRequest.body();
            RegulaLog.d("Response from URL: " + requestUrl + " is " + response);
            // A null body leaves buffer as the fresh RequestResponseData left it.
            if (response != null) {
                requestResponse.buffer = response.getBytes();
            }
            httpRequest.disconnect();
        });
    }

    public static RequestResponseData executeGetHttpRequest(final String requestUrl, final Map<String, String> headers) {
        return executeHttpRequest(requestResponse -> {
            final HttpRequest httpRequest =
                    HttpRequest.get(requestUrl)
                    .headers(headers);
            // Reads the raw body bytes with no String round trip, so binary GET responses keep
            // their exact content, unlike the POST path.
            final byte[] response = httpRequest.bytes();
            requestResponse.buffer = response;
            httpRequest.disconnect();
        });
    }

    private static RequestResponseData executeHttpRequest(HttpRequestListener listener) {
        // Without the permission no request is made, and the returned object never has command or
        // buffer assigned here.
        if (!PermissionUtil.isPermissionGranted(ApplicationUtil.getApplicationContext(), Manifest.permission.INTERNET)) {
            return new RequestResponseData();
        }
        final RequestResponseData requestResponse = new RequestResponseData();
        int command = 0;
        try {
            // Only HttpRequestException is caught, so any other runtime exception from the lambda
            // propagates to the caller.
            listener.execute(requestResponse);
        } catch (HttpRequest.HttpRequestException e) {
            // The message is inserted as is, so a message "timeout" gives {"error": "timeout"}.
            requestResponse.buffer = String.format("{\"error\": \"%s\"}", e.getMessage()).getBytes();
            command = 1;
        }
        requestResponse.command = command;
        return requestResponse;
    }

    private interface HttpRequestListener {
        void execute(RequestResponseData requestResponse);
    }
}
