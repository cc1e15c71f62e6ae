package com.talnora.android.followme.scanner;

/**
 * This class provides the constants to use when sending a scan Intent.
 */
public final class Intents {
  private Intents() {
  }

  /**
   * Intent action and extra keys that the scanner exchanges. Both sender and receiver must use
   * these exact strings.
   */
  public static final class Scan {
    /**
     * Send this intent to open the scanner, find a capture, and return.
     */
    public static final String ACTION = "com.manateeworks.mobiscan39.SCAN";

    /**
     * Extra key for the scan mode.
     */
    public static final String MODE = "SCAN_MODE";

    private Scan() {
    }

    /**
     * The barcode format found
     */
    public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    /**
     * The barcode string
     */
    public static final String RESULT = "SCAN_RESULT";
  }
}
