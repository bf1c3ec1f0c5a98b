package com.weldazo.android.mmdslib.io;

import org.json.JSONObject;

/** Callback for processing the response from calling the web service. */
public interface ResponseCallback {

  /**
   * Called if there is a successful response.
   * @param result JSONObject containing the response
   */
  void onSuccess(JSONObject result);

  /**
   * Called if there is an error
   * @param cause exception containing the error
   */
  void onError(Exception cause);

}
