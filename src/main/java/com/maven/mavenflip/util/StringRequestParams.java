package com.maven.mavenflip.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Volley string request that sends the given params as its form body (POST).
 */
public class StringRequestParams extends StringRequest {

    /**
     * Volley builds the body from getParams only for methods that send one, such as POST; a null
     * or empty map sends no body.
     */
    private Map<String, String> params;

    public StringRequestParams(int method, String url, Map<String, String> params,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
