/*
 * Each public method opens an indeterminate ProgressDialog and builds a Volley POST whose success
 * listener closes the dialog and passes the reply text, with the caller's reason, to the activity.
 * send then sets the retry policy and queues the request. The reason string is what lets one
 * onVolleyResponse tell the replies to different requests apart. On a network or server error the
 * shared error listener only closes the dialog and logs, so onVolleyResponse is not called.
 */
package com.ixvenor.ivoted.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Posts to the report server with Volley while a progress dialog shows, and hands the reply's text
 * with the caller's reason to the activity's onVolleyResponse.
 */
public class VolleyHttp {

    /* The activity that uses this class must implement this interface to receive the replies. */
    public interface IResponseListener {
        void onVolleyResponse(String response, String reason);
    }

    Activity mActivity;
    IResponseListener mListener;

    public VolleyHttp(Activity activity) {
        mActivity = activity;
        // The cast runs at construction, so an activity without IResponseListener fails with
        // ClassCastException here rather than at its first reply.
        mListener = (IResponseListener) activity;
    }

    /**
     * Posts the params as a JSON object. The reply reaches onVolleyResponse as JSON text.
     */
    public void AddJsonPostRequest(Map<String, String> params, String url, String title, String message,
                                   final String reason, boolean cancelable) {
        // When cancelable is true, Back closes only the dialog. The request is not tied to it, so
        // its reply still reaches the listener.
        final ProgressDialog progress = ProgressDialog.show(mActivity, title, message, true, cancelable);
        // new JSONObject(params) makes each map entry a string member, e.g. region -> North Vale
        // becomes {"region":"North Vale"}.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        mListener.onVolleyResponse(response.toString(), reason);
                    }
                }, errorListener(progress));
        send(request);
    }

    /**
     * Posts the params and each file of files (part name -> file path) as one multipart form, and
     * returns the queue the request went to, or null, sending nothing, when a file cannot be read.
     */
    public RequestQueue AddMultipartPostRequest(Map<String, String> params, Map<String, String> files,
                                                String url, String title, String message,
                                                final String reason, boolean cancelable) {
        // The current milliseconds make the boundary differ from one request to the next. The same
        // string is written into the body and into the Content-Type header.
        final String boundary = "IVotedBoundary" + System.currentTimeMillis();
        // The whole body, file bytes included, is built in memory before any dialog or request
        // exists, so a picture costs its full size in memory here.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> field : params.entrySet()) {
                // Each text field is one part: the boundary line, a Content-Disposition header
                // naming the field, a blank line, the UTF-8 value and a closing CRLF.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                File upload = new File(file.getValue());
                // File parts also carry the file's base name and a generic binary type, so the
                // server sees the name but not the folder it came from.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + upload.getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                FileInputStream in = new FileInputStream(upload);
                byte[] buffer = new byte[8192];
                // Copies the file in 8192-byte chunks until read reports the end of the file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // This CRLF ends the file's part, so the next boundary line starts on a line of
                // its own.
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter is the boundary followed by "--", which tells the server the
            // form has ended.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException exception) {
            // A file that is missing or unreadable drops the whole request before any dialog is
            // shown, so the caller gets null and no callback ever comes.
            Log.e("VolleyHttp", "Cannot read the upload: " + exception.getMessage());
            return null;
        }

        final ProgressDialog progress = ProgressDialog.show(mActivity, title, message, true, cancelable);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                mListener.onVolleyResponse(response, reason);
            }
        }, errorListener(progress)) {
            @Override
            public String getBodyContentType() {
                // Volley sends this as the request's Content-Type. The boundary must match the one
                // already written into the body.
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public byte[] getBody() {
                // Each call returns a new copy of the finished buffer, so every attempt, retries
                // included, sends the same bytes.
                return body.toByteArray();
            }
        };
        return send(request);
    }

    /**
     * Shared by both request kinds: it closes that request's dialog and logs the error.
     */
    private Response.ErrorListener errorListener(final ProgressDialog progress) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                VolleyLog.e("Error: ", error.getMessage());
            }
        };
    }

    private RequestQueue send(Request<?> request) {
        // The same retry policy as MainActivity.FetchRegions
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Each request gets a new queue with its own worker threads. The multipart method hands
        // that queue back to its caller.
        RequestQueue queue = Volley.newRequestQueue(mActivity);
        queue.add(request);
        return queue;
    }
}
