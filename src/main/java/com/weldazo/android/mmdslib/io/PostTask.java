/*
 * Runs a JSON POST through the owner's post method on a background thread, then reports the
 * outcome to the callback on the UI thread. The shared two-slot array passes data between phases:
 * slot 0 receives the response, slot 1 any caught exception.
 */
package com.weldazo.android.mmdslib.io;

import android.os.AsyncTask;

import org.json.JSONObject;

final class PostTask extends AsyncTask{
  private final Object[] results;
  private final String service;
  private final JSONObject request;
  private final ResponseCallback callback;
  private final SyncServiceClient client;
  private SyncServiceClient owner;

  PostTask(SyncServiceClient owner, Object[] results, String service, JSONObject request, ResponseCallback callback, SyncServiceClient client) {
    this.owner = owner;
  	this.results = results;
    this.service = service;
    this.request = request;
    this.callback = callback;
    this.client = client;
  }

  private Void doRequest() {
    try {
      results[0] = owner.post(service, request);
    }
    catch (Exception ex) {
      results[1] = ex;
    }
    return null;
  }

  @Override
  protected final void onPreExecute() {
  }

  @Override
  protected final Object doInBackground(Object ... params) {
    return doRequest();
  }

  @Override
  protected final void onPostExecute(Object result) {
    // Success depends on slot 0 alone, so a stored response wins even when slot 1 also holds an
    // exception.
    if (results[0] != null) {
      callback.onSuccess((JSONObject) results[0]);
    }
    else {
      callback.onError((Exception) results[1]);
    }
  }
}
