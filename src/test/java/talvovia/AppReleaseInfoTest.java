/*
 * Runs AppReleaseInfo.main in two ways. With -t it captures standard output and checks several
 * text lines. With no argument it runs main on its own thread, waits for the dialog, reads its
 * labels and closes it, then checks that main ends.
 */
package talvovia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.Test;

public class AppReleaseInfoTest {

  @Test
  public void textOutput() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      AppReleaseInfo.main(new String[] {"-t"});
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    assertTrue(text, text.contains("Project: TalvoVia\n"));
    assertTrue(text, text.contains("Version: TS-3.2.0\n"));
    assertTrue(text, text.contains("Build Number: 1141\n"));
    // The expected date is formatted by Date.toString in the same JVM, so both sides use the same
    // time zone.
    assertTrue(text, text.contains("Build Date: " + new Date(1603192394656L) + "\n"));
  }

  @Test
  public void dialogShowsVersionAndEndsWhenClosed() throws Exception {
    // main runs on its own thread because the dialog blocks it until it is closed.
    Thread main = new Thread(() -> {
      try {
        AppReleaseInfo.main(new String[0]);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    main.start();
    JDialog dialog = null;
    // Polls every 100 ms, up to 100 times (about 10 seconds), for a showing JDialog titled with
    // project and version.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && "TalvoVia TS-3.2.0".equals(((JDialog) w).getTitle())) {
          dialog = (JDialog) w;
        }
      }
    }
    assertNotNull("no dialog", dialog);
    assertTrue(labels(dialog), labels(dialog).contains("Version: TS-3.2.0"));
    // Sending WINDOW_CLOSING closes the dialog as a user would, which lets main return.
    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
    // Waits at most 10 seconds; if main is still running, the next assertion fails.
    main.join(10000);
    assertFalse(main.isAlive());
  }

  /**
   * Walks the component tree depth-first and collects the text of each JLabel, one per line.
   */
  private static String labels(Container c) {
    StringBuilder sb = new StringBuilder();
    for (Component child : c.getComponents()) {
      if (child instanceof JLabel) {
        sb.append(((JLabel) child).getText()).append('\n');
      } else if (child instanceof Container) {
        sb.append(labels((Container) child));
      }
    }
    return sb.toString();
  }

}
