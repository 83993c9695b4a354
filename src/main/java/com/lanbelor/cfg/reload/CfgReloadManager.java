/*
 * Keeps one shared registry of CfgReloader objects keyed by getName() and runs their cfgReload on
 * request, one by name or all at once. Registration, lookup and listing lock on the map itself.
 * reload and reloadAll take reloaders out under that lock but call cfgReload outside it, so a slow
 * reload does not block registration. getMapReloaders hands out the live map, so callers iterating
 * it must lock on it as toString does.
 */
package com.lanbelor.cfg.reload;

import com.lanbelor.cfg.reload.define.ReloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CfgReloadManager {

  /**
   * Matched by exact constant name through valueOf when the servlet reads its reloadManager
   * parameter.
   */
  public static enum CfgReloadManagerOption {
    status,
    AY,
    reloadAll,
  }

  private static final Logger logger = Logger.getLogger(CfgReloadManager.class.getName());

  private static CfgReloadManager instance = null;

  /**
   * A second reloader with an already used name replaces the first.
   */
  private HashMap<String, CfgReloader> mapReloaders = new HashMap<String, CfgReloader>();

  private CfgReloadManager() {

  }

  public static CfgReloadManager instance() {
    // Check and creation both run under the class lock, so concurrent first calls still get a
    // single instance.
    synchronized (CfgReloadManager.class) {
      if (instance == null) {
        instance = new CfgReloadManager();
      }
    }
    return instance;
  }

  public void addListener(CfgReloader reloader) {
    synchronized (mapReloaders) {
      logger.info("addListener: " + reloader.getName());
      mapReloaders.put(reloader.getName(), reloader);
      logger.info("addListener: mapSize: " + mapReloaders.size());
    }
  }

  public void removeListener(CfgReloader reloader) {
    synchronized (mapReloaders) {
      logger.info("removeListener: " + reloader.getName());
      // Removal goes by name, so it drops whatever reloader is currently registered under that
      // name, even a different object.
      mapReloaders.remove(reloader.getName());
    }
  }

  public ReloadStatus reload(String reloaderName) {

    CfgReloader r;
    synchronized (mapReloaders) {
      r = mapReloaders.get(reloaderName);
    }

    // An unknown name calls nothing and reports RELOADER_NOT_REGISTERED.
    if (r == null) {
      logger.warn("reload: no cfgReloader registered for name '" + reloaderName + "'");
      return ReloadStatus.RELOADER_NOT_REGISTERED;
    }

    return r.cfgReload();
  }

  public ReloadStatus reloadAll() {

    // Only FAILED overwrites this, so an empty registry gives SUCCESS, and SUCCESS, FAILED,
    // SUCCESS gives FAILED.
    ReloadStatus status = ReloadStatus.SUCCESS;

    Iterator<CfgReloader> it;
    synchronized (mapReloaders) {
      // Copying the values lets the loop run outside the lock without a
      // ConcurrentModificationException if listeners change meanwhile.
      it = new ArrayList<CfgReloader>(mapReloaders.values()).iterator();
    }

    while (it.hasNext()) {
      CfgReloader r = it.next();
      // A FAILED result does not stop the loop, but an exception thrown by cfgReload leaves
      // reloadAll at once.
      ReloadStatus rs = r.cfgReload();
      logger.info("reloadAll: " + r.getName() + ": " + rs);
      if (rs == ReloadStatus.FAILED) {
        status = ReloadStatus.FAILED;
      }
    }
    return status;
  }

  public HashMap<String,CfgReloader> getMapReloaders() {
    return mapReloaders;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Registered CfgReloader: ");
    synchronized (mapReloaders) {
      for (String name : mapReloaders.keySet()) {
        sb.append("'" + name + "' ");
      }
    }
    return sb.toString();
  }

}
