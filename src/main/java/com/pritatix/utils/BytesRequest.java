/*
 * Volley request that hands back the raw response body bytes instead of decoding them. Volley
 * calls parseNetworkResponse to wrap the body in a ByteArrayHolder, then deliverResponse passes
 * that holder to the success listener. Failures go to the error listener given to the superclass.
 */
package com.pritatix.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class BytesRequest extends Request<ByteArrayHolder> {
  private final Response.Listener<ByteArrayHolder> mListener;

  public BytesRequest(int method, String url, Response.Listener<ByteArrayHolder> listener,
      Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.mListener = listener;
  }

  public BytesRequest(String url, Response.Listener<ByteArrayHolder> listener,
      Response.ErrorListener errorListener) {
    // Shortcut constructor that defaults the HTTP method to GET.
    this(Request.Method.GET, url, listener, errorListener);
  }

  @Override
  protected void deliverResponse(ByteArrayHolder response) {
    mListener.onResponse(response);
  }

  @Override
  protected Response<ByteArrayHolder> parseNetworkResponse(NetworkResponse response) {
    ByteArrayHolder holder = new ByteArrayHolder();
    holder.data = response.data;
    // The cache entry built from the response headers lets Volley cache the bytes as those headers
    // allow.
    return Response.success(holder, HttpHeaderParser.parseCacheHeaders(response));
  }
}
