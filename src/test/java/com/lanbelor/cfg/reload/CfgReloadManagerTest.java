/*
 * Tests the shared CfgReloadManager singleton through CountingReloader objects, which register
 * themselves when they are built. The tests cover registration shown in toString, removal, reload
 * by name and the combined status of reloadAll. Because every test uses the same instance, the
 * registry is emptied after each one.
 */
package com.lanbelor.cfg.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cfg.reload.define.ReloadStatus;

import org.junit.After;
import org.junit.Test;

public class CfgReloadManagerTest {

  private final CfgReloadManager rm = CfgReloadManager.instance();

  @After
  public void clear() {
    // Without this, reloaders from earlier tests stay registered and change later reloadAll
    // results and counts.
    rm.getMapReloaders().clear();
  }

  @Test
  public void addAndRemoveListener() {
    CountingReloader a = new CountingReloader("a", ReloadStatus.SUCCESS);
    assertTrue(rm.toString().contains("'a'"));
    rm.removeListener(a);
    assertFalse(rm.toString().contains("'a'"));
    // A removed reloader is no longer found by name, so the manager answers
    // RELOADER_NOT_REGISTERED and never calls it.
    assertEquals(ReloadStatus.RELOADER_NOT_REGISTERED, rm.reload("a"));
    assertEquals(0, a.reloads);
  }

  @Test
  public void reloadByName() {
    CountingReloader a = new CountingReloader("a", ReloadStatus.FAILED);
    CountingReloader b = new CountingReloader("b", ReloadStatus.SUCCESS);
    assertEquals(ReloadStatus.FAILED, rm.reload("a"));
    assertEquals(1, a.reloads);
    assertEquals(0, b.reloads);
    assertEquals(ReloadStatus.RELOADER_NOT_REGISTERED, rm.reload("unknown"));
  }

  @Test
  public void reloadAllFailsWhenOneFails() {
    CountingReloader a = new CountingReloader("a", ReloadStatus.SUCCESS);
    assertEquals(ReloadStatus.SUCCESS, rm.reloadAll());
    CountingReloader b = new CountingReloader("b", ReloadStatus.FAILED);
    new CountingReloader("c", ReloadStatus.SUCCESS);
    // With a SUCCESS, b FAILED and c SUCCESS, one failure makes the whole result FAILED. Here a
    // has been reloaded twice, once per reloadAll.
    assertEquals(ReloadStatus.FAILED, rm.reloadAll());
    assertEquals(2, a.reloads);
    assertEquals(1, b.reloads);
  }

  @Test
  public void statusFromBoolean() {
    assertEquals(ReloadStatus.SUCCESS, ReloadStatus.fromBoolean(true));
    assertEquals(ReloadStatus.FAILED, ReloadStatus.fromBoolean(false));
  }

}
