package com.evvemex.jsbridge.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * A Volley request whose JSON reply Gson reads into clazz; an empty or unreadable reply is an error.
 */
public class XRequest<T> extends Request<T> {

    private final Class<T> mClass;
    private Response.Listener<T> mListener;

    public XRequest(int method, String url, Class<T> clazz, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = clazz;
    }

    public void setListener(Response.Listener<T> listener) {
        mListener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            T result = new Gson().fromJson(json, mClass);
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
