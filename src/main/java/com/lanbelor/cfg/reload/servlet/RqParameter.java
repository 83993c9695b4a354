/*
 * Maps each servlet request parameter to its name string, read through getPName.
 */
package com.lanbelor.cfg.reload.servlet;

enum RqParameter {

  RELOAD_IMPL("reloadImpl"),
  RELOADER("reloader"),
  RELOAD_MANAGER("reloadManager");

  private String pName = "param_not_set";

  RqParameter(String parameter) {
    pName = parameter;
  }

  public String getPName() {
    return pName;
  }

}
