/*
 * Derives an int download id from a url and a path; equal pairs always match, while different
 * pairs may collide.
 */
package com.yy.grace.converter.file;

import java.util.Arrays;

public enum DownloadUtils {
  INSTANCE;

  /**
   * The same url and path give the same id in every run.
   */
  public int generateId(String url, String path) {
    return Arrays.hashCode(new String[] {url, path});
  }
}
