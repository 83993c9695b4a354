package example;

import com.lanbelor.cfg.reload.CfgReloadManager;
import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The README's example: a config holder of the kind an application writes. It re-reads the properties
 * file that the system property "example.cfg" names and registers itself with the CfgReloadManager.
 */
public class ExampleReloader implements CfgReloader {

  private static final Logger logger = Logger.getLogger(ExampleReloader.class.getName());

  private final Properties props = new Properties();

  public ExampleReloader() {
    CfgReloadManager.instance().addListener(this);
  }

  public String getName() {
    return "example";
  }

  public ReloadStatus cfgReload() {
    String path = System.getProperty("example.cfg");
    try (InputStream in = new FileInputStream(path)) {
      props.clear();
      props.load(in);
      logger.info("cfgReload: " + path + ": " + props);
      return ReloadStatus.SUCCESS;
    } catch (Exception e) {
      logger.error("cfgReload: could not read '" + path + "'", e);
      return ReloadStatus.FAILED;
    }
  }

}
