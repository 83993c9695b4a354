package com.lanbelor.cfg.reload;

import com.lanbelor.cfg.reload.define.ReloadStatus;

/**
 *  Interface zum Reload der cfg-files durch den CfgReloadManager bzw. CfgReloadServlet.
 *  Die Implementierungen müssen - so sie vom Manager/Servlet referenziert werden wollen - sich mittels CfgReloadManager.instance().addListener registrieren.
 *
 */
public interface CfgReloader {
  
  /**
   * Dient zur eindeutigen Referenzierung des CfgReloaders:
   * Dieser Name wird für den addListener des Managers beim Reload-Request des Servlets herangezogen.
   */
  public String getName();
  
  /**
   * MUSS re-initialisieren
   * Darf Exception logifizieren und liefert dann FAILED
   */
  public ReloadStatus cfgReload();
  
}
