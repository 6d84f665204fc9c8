package com.evrimex.huixiumei;

/**
 * Wrapper class for AndroidManifest.xml
 */
public final class Manifest {
  /**
   * Nested name mirrors the manifest's permission section so code can refer to
   * Manifest.permission.JPUSH_MESSAGE.
   */
  public static final class permission {
    /**
     * Permission for receive JPush message
     */
    public static final String JPUSH_MESSAGE="com.evrimex.huixiumei.permission.JPUSH_MESSAGE";
  }
}
