/*
 * A test reloader that registers itself with the CfgReloadManager singleton in its constructor. It
 * returns its fixed status on every reload and counts the calls in a public field that tests read.
 */
package com.lanbelor.cfg.reload;

import com.lanbelor.cfg.reload.define.ReloadStatus;

/** Test reloader: answers a fixed status and counts its reloads. */
public class CountingReloader implements CfgReloader {

  private final String name;
  private final ReloadStatus status;
  public int reloads;

  public CountingReloader(String name, ReloadStatus status) {
    this.name = name;
    this.status = status;
    CfgReloadManager.instance().addListener(this);
  }

  public String getName() {
    return name;
  }

  public ReloadStatus cfgReload() {
    reloads++;
    return status;
  }

}
