package com.weldazo.android.mmdslib.io;

import java.io.IOException;

/**
 * Exception raised while writing an MDL mol file.
 */
public final class MolfileException extends IOException {

  public MolfileException(String s) {
    super(s);
  }

  /**
   * write() uses this form to wrap any non-MolfileException failure.
   */
  public MolfileException(String s, Throwable t) {
    super(s, t);
  }
}
