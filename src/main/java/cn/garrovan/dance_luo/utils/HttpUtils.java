/*
 * Sends GET and POST requests through one static asynchronous client that every caller shares.
 */
package cn.garrovan.dance_luo.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 所有网络请求共用的一个AsyncHttpClient
 */
public class HttpUtils {
    /**
     * Created with the class; a setting made on it applies to all requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, AsyncHttpResponseHandler handler) {
        client.get(url, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }
}
