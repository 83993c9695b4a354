/*
 * Runs the webapp under src/main/webapp in an embedded Jetty and drives the /cfgReload servlet
 * over HTTP. It checks the servlet's HTML pages, which reloaders it calls and what it logs through
 * log4j. Before each test, a WriterAppender on the root logger starts capturing log lines into a
 * StringWriter. After each test, the appender is removed and the shared reloader registry is
 * cleared.
 */
package com.lanbelor.cfg.reload.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cfg.reload.CfgReloadManager;
import com.lanbelor.cfg.reload.CountingReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CfgReloadServletTest {

  private static Server server;
  private static String base;

  /**
   * This is a new buffer for each test, since JUnit 4 creates a fresh instance per test method.
   */
  private final StringWriter log = new StringWriter();
  private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

  @BeforeClass
  public static void startJetty() throws Exception {
    // Port 0 lets the system choose a free port, and the real port is read back from the first
    // connector after start.
    server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    // base already ends in '?', so callers pass only the query string.
    base = "http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/cfgReload?";
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    server.stop();
  }

  @Before
  public void attachLog() {
    Logger.getRootLogger().addAppender(appender);
  }

  @After
  public void clear() {
    Logger.getRootLogger().removeAppender(appender);
    CfgReloadManager.instance().getMapReloaders().clear();
  }

  private static String get(String query) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
    // Every request made through this helper must answer 200, or the test fails before the body is
    // read.
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // read returns -1 at end of stream, which ends the loop.
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
      return out.toString("UTF-8");
    }
  }

  @Test
  public void statusLinksReloadersAndReloadAll() throws Exception {
    new CountingReloader("db", ReloadStatus.SUCCESS);
    String page = get("reloadManager=status");
    // The status page links each registered reloader by its name and offers a reloadAll link.
    assertTrue(page, page.contains("/cfgReload?reloader=db\">db</a>"));
    assertTrue(page, page.contains("/cfgReload?reloadManager=reloadAll\">reloadAll</a>"));
  }

  @Test
  public void reloaderByNameIsEscaped() throws Exception {
    CountingReloader r = new CountingReloader("<x>", ReloadStatus.FAILED);
    // %3Cx%3E is the URL-encoded form of <x>. The page must show the name escaped as &lt;x&gt;,
    // and the reloader is called exactly once.
    String page = get("reloader=%3Cx%3E");
    assertTrue(page, page.contains("<b>ReloadStatus</b><br><br>&lt;x&gt;: <b>FAILED</b>"));
    assertEquals(1, r.reloads);
  }

  @Test
  public void reloadImplInstantiatesAndRegisters() throws Exception {
    File cfg = File.createTempFile("example", ".properties");
    Files.write(cfg.toPath(), "a=1\n".getBytes("UTF-8"));
    // ExampleReloader reads the file path from this property on each reload.
    System.setProperty("example.cfg", cfg.getPath());
    String page = get("reloadImpl=example.ExampleReloader");
    assertTrue(page, page.contains("example.ExampleReloader: <b>SUCCESS</b>"));
    // Creating the instance through reloadImpl also leaves it registered under the name "example".
    assertTrue(CfgReloadManager.instance().getMapReloaders().containsKey("example"));
    cfg.delete();
    // With the file deleted, a reload by name reports FAILED, which shows the registered object
    // reads the file again.
    assertTrue(get("reloader=example").contains("example: <b>FAILED</b>"));
  }

  /** No CfgReloader; its static initializer must not run when it is named in reloadImpl. */
  public static class NotAReloader {
    static {
      // This sets a marker property that the refusal test expects to stay unset.
      System.setProperty("notAReloader.initialized", "true");
    }
  }

  @Test
  public void reloadImplRefusesOtherClass() throws Exception {
    // Taking the class name through a class literal does not initialize NotAReloader, so the
    // marker can only appear if the servlet initializes the class.
    HttpURLConnection c = (HttpURLConnection) new URL(base + "reloadImpl=" + NotAReloader.class.getName()).openConnection();
    // The connection is opened directly because get() would demand 200, while a class that is not
    // a CfgReloader gets a 500.
    assertEquals(500, c.getResponseCode());
    assertNull(System.getProperty("notAReloader.initialized"));
    assertTrue(log.toString(), log.toString().contains("is not a com.lanbelor.cfg.reload.CfgReloader"));
  }

  @Test
  public void reloadAllReloadsEach() throws Exception {
    CountingReloader a = new CountingReloader("a", ReloadStatus.SUCCESS);
    CountingReloader b = new CountingReloader("b", ReloadStatus.FAILED);
    get("reloadManager=reloadAll");
    assertEquals(1, a.reloads);
    assertEquals(1, b.reloads);
    // reloadAll logs the failing reloader b with its status.
    assertTrue(log.toString(), log.toString().contains("reloadAll: b: FAILED"));
  }

  @Test
  public void debugLogsParameters() throws Exception {
    new CountingReloader("a", ReloadStatus.SUCCESS);
    get("reloadManager=AY&foo=bar");
    // With reloadManager=AY, the request parameters (here foo) and the registered reloaders are
    // written to the log.
    assertTrue(log.toString(), log.toString().contains("_debug: reqParam:foo= bar"));
    assertTrue(log.toString(), log.toString().contains("Registered CfgReloader: 'a'"));
  }

  @Test
  public void noParameterReloadsNothing() throws Exception {
    CountingReloader a = new CountingReloader("a", ReloadStatus.SUCCESS);
    get("");
    assertEquals(0, a.reloads);
    // A request with no parameter reloads nothing and only logs that fact.
    assertTrue(log.toString(), log.toString().contains("nothing to reload"));
  }

  @Test
  public void mainPrintsTrue() {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      CfgReloadServlet.main(new String[0]);
    } finally {
      // System.out is restored in finally so that a throwing main cannot leave later tests
      // printing into the buffer.
      System.setOut(old);
    }
    assertTrue(out.toString().contains("#AY# CfgReloadServlet.main: true"));
  }

}
