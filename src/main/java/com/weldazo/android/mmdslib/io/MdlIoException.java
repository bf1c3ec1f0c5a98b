/*
 * Checked I/O exception carrying a message and, optionally, the underlying failure cause.
 */
package com.weldazo.android.mmdslib.io;

import java.io.IOException;

public final class MdlIoException extends IOException {
  public MdlIoException(String msg) {
    super(msg);
  }
  public MdlIoException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
