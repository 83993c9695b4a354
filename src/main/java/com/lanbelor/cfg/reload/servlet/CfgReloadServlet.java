/*
 * Triggers config reloads over HTTP, treating GET and POST alike. A non-blank reloadManager
 * parameter selects a manager option: an HTML status page linking every registered reloader,
 * logging of the request, or reloading all. Without it, the reloader parameter reloads a
 * registered reloader by name, and reloadImpl loads a class by name, creates it and reloads it.
 * The results come back as an HTML page. Any error during such a reload is logged with a dump of
 * the class loader chain and answered with status 500 and no body.
 */
package com.lanbelor.cfg.reload.servlet;

import com.lanbelor.cfg.reload.CfgReloadManager;
import com.lanbelor.cfg.reload.CfgReloadManager.CfgReloadManagerOption;
import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CfgReloadServlet extends HttpServlet {

  private static final long serialVersionUID = 1743786927012677499L;

  private static final Logger logger = Logger.getLogger(CfgReloadServlet.class.getName());

  @Override
  public void doGet(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {
    _dispatch(http_request, http_response);
  }

  @Override
  public void doPost(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {
    _dispatch(http_request, http_response);
  }

  @Override
  public void destroy() {
    super.destroy();
    logger.debug("... destroying Servlet");
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    logger.debug("initializing Servlet ...");
  }

  private void _dispatch(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException {

    String managerRq = http_request.getParameter(RqParameter.RELOAD_MANAGER.getPName());

    // A missing or blank value falls through to _reload, which is where the status page links
    // lead.
    if (managerRq != null && managerRq.trim().length() > 0) {
      CfgReloadManagerOption option;
      try {
        // The untrimmed value must match a constant exactly, so "Status" or " status" is answered
        // with 400.
        option = CfgReloadManagerOption.valueOf(managerRq);
      } catch (IllegalArgumentException e) {
        http_response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      switch (option) {
        case status:
          _writeStatus(http_request, http_response);
          break;
        // The AY and reloadAll branches write no body, and the status returned by reloadAll is not
        // reported to the client.
        case AY:
          _debug(http_request);
          break;
        case reloadAll:
          CfgReloadManager.instance().reloadAll();
          break;
      }

    } else {
      _reload(http_request, http_response);
    }

  }

  private void _writeStatus(HttpServletRequest http_request, HttpServletResponse http_response) throws IOException {

    // Each link carries reloader=<name>, which reaches _dispatch without reloadManager and so
    // reloads that reloader by name.
    String urlPrefix = http_request.getRequestURL() + "?reloader=";

    StringBuilder sb = new StringBuilder();
    sb.append("<b>Registered CfgReloaders (click to reload Service)</b><br><br>");
    Map<String, CfgReloader> reloaders = CfgReloadManager.instance().getMapReloaders();
    // Locking on the map uses the same monitor as the manager, so registrations cannot change it
    // while the links are built.
    synchronized (reloaders) {
      for (CfgReloader r : reloaders.values()) {
        sb.append("<a href=\"" + urlPrefix + r.getName() + "\">" + r.getName() + "</a><br>");
      }
    }
    sb.append(
	      "<br><br><a href=\"" + http_request.getRequestURL() + "?" + RqParameter.RELOAD_MANAGER.getPName() + "=" + CfgReloadManagerOption.reloadAll
	      + "\">" + CfgReloadManagerOption.reloadAll + "</a><br>"
	     );

    _writeResponse(http_response, sb.toString(), "CfgReloadManager Status");
  }

  private void _writeResponse(HttpServletResponse http_response, String htmlText, String headerText) throws IOException {
    // Every page written here gets status 200 and text/html, with headerText used as the page
    // title.
    http_response.setStatus(HttpServletResponse.SC_OK);
    http_response.setContentType("text/html");

    StringBuilder sb = new StringBuilder();
    sb.append("<html>");
    sb.append("<head>");
    sb.append("<title>" + headerText + "</title>");
    sb.append("</head>");
    sb.append("<body>");
    sb.append(htmlText);
    sb.append("</body>");
    sb.append("</html>");

    PrintWriter w = http_response.getWriter();
    w.write(sb.toString());
    w.flush();
    // Closing the writer commits the response, so nothing can be added after this call.
    w.close();
  }

  private void _reload(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException {
    try {

      String className = http_request.getParameter(RqParameter.RELOAD_IMPL.getPName());
      String reloaderName = http_request.getParameter(RqParameter.RELOADER.getPName());

      // With both parameters blank, nothing is written and the container sends an empty response.
      if (_isNull(className) && _isNull(reloaderName)) {
	logger.info("_reload: no className and no reloader given -> nothing to reload");
	return;
      }
      
      logger.info("_reload: className    '" + className + "'");
      logger.info("_reload: reloaderName '" + reloaderName + "'");

      ReloadStatus statusClass = null;
      ReloadStatus statusReloader = null;

      // A skipped branch leaves its part empty, so the page lists only the reloads that actually
      // ran.
      String classStatusInfo = "";
      String reloaderStatusInfo = "";

      if (!_isNull(className)) {
	// load without initializing: static initializers run only once the type check passed
	Class<?> clazz = Class.forName(className, false, CfgReloadServlet.class.getClassLoader());

	URL classLocation = clazz.getProtectionDomain().getCodeSource().getLocation();
	logger.info("_reload: classLocation '" + classLocation + "'");

	// only instantiate classes that actually are reloaders
	if (!CfgReloader.class.isAssignableFrom(clazz)) {
	  throw new ClassCastException(className + " is not a " + CfgReloader.class.getName());
	}

	// Needs an accessible no-argument constructor. Each request reloads a new instance, separate
	// from any reloader registered with the manager.
	CfgReloader reloadClass = (CfgReloader) clazz.newInstance();
	statusClass = reloadClass.cfgReload();
	logger.info("_reload: statusClass: " + statusClass);
	classStatusInfo = _escapeHtml(className) + ": <b>" + statusClass + "</b><br>";
      }

      // If both parameters are given, both reloads run, the class first.
      if (!_isNull(reloaderName)) {
	CfgReloadManager rm = CfgReloadManager.instance();
	statusReloader = rm.reload(reloaderName);
	logger.info("_reload: statusReloader: " + statusReloader);
	reloaderStatusInfo = _escapeHtml(reloaderName) + ": <b>" + statusReloader + "</b><br>";
      }

      String infoStrg = "<b>ReloadStatus</b><br><br>" + classStatusInfo + reloaderStatusInfo;

      _writeResponse(http_response, infoStrg, "ReloadStatus");

    } catch (Throwable e) {
      logger.error("_reload: could not reload config due to the following error", e);
      http_response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.debug("_reload: \n" + _dumpClasspath(null, null));
    }
  }

  /** Escapes request values before they are written into the HTML response. */
  private String _escapeHtml(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Prints true, because the empty string trims to length 0.
   */
  public static void main(String[] args) {
    
    CfgReloadServlet s = new CfgReloadServlet();
    String ss = "";
        
    System.out.println("#AY# CfgReloadServlet.main: " + s._isNull(ss));
    
  }
  
  private boolean _isNull(String s) {
    // Null, empty and whitespace-only strings all count as blank; "  " gives true.
    return (s==null || s.trim().length()==0);
  }
  

  /** Returns a string describing the classpath of the specified classloader,
   * by recursing through the chain of classloaders. The components are only
   * listed for classloaders that extend java.net.URLClassLoader.
   */
  private String _dumpClasspath(ClassLoader loader, StringBuilder sb) {
    
    // The first call passes nulls. The recursive calls pass the same builder, so all levels append
    // to one text.
    if(sb==null) {
      sb = new StringBuilder();
    }

    if (loader == null) {
      // The dump starts at the thread's context class loader, not at the loader of this class.
      loader = Thread.currentThread().getContextClassLoader();
    }

    sb.append("*** CLASSPATH ***\n");
    sb.append("Classloader: " + loader + " (" + loader.getClass().getName() + ")" + "\n");

    // Only a URLClassLoader exposes its URLs through getURLs.
    if (loader instanceof URLClassLoader) {
      sb.append("Classpath: \n");

      URL[] urls = ((URLClassLoader) loader).getURLs();

      for (int i = 0; i < urls.length; i++) {
	sb.append(urls[i].getFile() + "\n");
      }

    } else {
      sb.append("Classpath: cannot display components as this is not a URLClassLoader\n");
    }

    // Walks up the parent chain until a loader has no parent. The return value of the recursive
    // call is not needed, since the builder is shared.
    if (loader.getParent() != null) {
      _dumpClasspath(loader.getParent(), sb);
    }

    return sb.toString();
  }
  
  private void _debug(HttpServletRequest req) {
    
    Map<String, String[]> paraMap = req.getParameterMap();

    String reqUri = req.getRequestURI();
    String reqUrl = req.getRequestURL().toString();
    String serverName = req.getServerName();
    int serverPort = req.getServerPort();
    String servletPath = req.getServletPath();

    logger.info("_debug: reqUri= " + reqUri);
    logger.info("_debug: reqUrl= " + reqUrl);
    logger.info("_debug: serverName= " + serverName);
    logger.info("_debug: serverPort= " + serverPort);
    logger.info("_debug: servletPath= " + servletPath);
    logger.info("_debug: paraMap= " + paraMap);

    
    // Logs each parameter on one line with all its values separated by spaces.
    Iterator<String>it=paraMap.keySet().iterator();
    while(it.hasNext()) {
      String param=it.next();
      String[] values=paraMap.get(param);
      StringBuilder sb = new StringBuilder();
      sb.append("_debug: reqParam:" + param + "= ");
      for(int i=0;i<values.length; i++) {
	sb.append(values[i]+" ");
      }
      logger.info(sb.toString());
    }
    
    logger.info("_debug:\n"+CfgReloadManager.instance().toString());
    
  }

}
