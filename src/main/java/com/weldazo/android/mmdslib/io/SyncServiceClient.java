package com.weldazo.android.mmdslib.io;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;

/** Client for the remote REST web service.*/
public final class SyncServiceClient {

  /** Creates a new SyncServiceClient */
  public SyncServiceClient() {
  }

  /**
   * post() appends "/REST/" and the site name to this. System property molprime.sync.url overrides it.
   */
  private String baseUrl = System.getProperty("molprime.sync.url", "https://datasync.example/app");

  /**
   * Posts args as a UTF-8 JSON body and returns its "result" object. An empty body, unparsable
   * JSON or a missing "result" throws IOException, undeclared through sneakyThrow.
   */
  final JSONObject post(String site, JSONObject args) {
    try {
      String path = baseUrl + "/REST/" + site;
      URL url = new URL(path);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // Both connect and read time out after 60 seconds.
      connection.setConnectTimeout(60000);
      connection.setReadTimeout(60000);
      connection.connect();
      BufferedWriter bw = new BufferedWriter(
          new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
      bw.append(args.toString());
      bw.flush();
      bw.close();
      BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int ch;
      // Reads single bytes until -1; a read timeout is rethrown as IOException.
      do {
        try {
          ch = in.read();
        }
        catch (SocketTimeoutException stex) {
          throw new IOException(stex);
        }
        if (ch >= 0) {
          baos.write(ch);
        }
      }
      while (ch >= 0);
      in.close();
      // The body is decoded only after all bytes are read, so multi-byte UTF-8 characters are
      // never split.
      String response = new String(baos.toByteArray(), "UTF-8");
      if (response.length() == 0) {
        throw new IOException("Empty response from server.");
      }
      try {
        JSONObject jobj = new JSONObject(new JSONTokener(response));
        JSONObject robj = jobj.optJSONObject("result");
        // Without "result", the "error" and "errorDetail" objects are logged. The exception
        // carries the error text or "Unknown error".
        if (robj == null) {
          JSONObject eobj = jobj.optJSONObject("error");
          JSONObject detailObj = jobj.optJSONObject("errorDetail");
          GeometryUtil.logError("Connection error: " + (eobj == null ? "?" : eobj.toString()) + " detail: " + (detailObj == null ? "?" : detailObj.toString()));
          throw new IOException(eobj == null ? "Unknown error" : eobj.toString());

        }
        return robj;
      }
      catch (JSONException jex) {
        throw new IOException("Unable to parse response from server.");
      }
    }
    catch (IOException ioex) {
      throw sneakyThrow(ioex);
    }
  }

  /** Gets the base URL to the web service */
  public final String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Executes a call to the web service asynchronously.
   * @param service service to call
   * @param args JSON arguments to post
   * @param callback ResponseCallback to call on when finished
   */
  public final void requestAsync(String service, JSONObject args,
      ResponseCallback callback) {
    // Slot 0 receives the result and slot 1 the exception. This client is passed as both owner and
    // client.
    PostTask pt = new PostTask(this, new Object[2], service, args, callback,
        this);
    pt.execute(new Void[0]);
  }

  /** Rethrows a checked exception without declaring it in the throws clause. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
