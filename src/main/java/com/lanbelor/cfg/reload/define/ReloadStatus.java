/*
 * Reload outcomes; fromBoolean maps true to SUCCESS and false to FAILED.
 */
package com.lanbelor.cfg.reload.define;

public enum ReloadStatus {

  SUCCESS,
  FAILED,
  RELOADER_NOT_REGISTERED,
  UNKNOWN,
  ;

  public static ReloadStatus fromBoolean(boolean b) {
    if (b) {
      return SUCCESS;
    }

    return FAILED;
  }

}
