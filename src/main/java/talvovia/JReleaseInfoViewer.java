/*
 * Turns a ReleaseInfo subclass, created by reflection from its Class, into eleven labelled text
 * lines. It prints them to standard output or shows them in a modal information dialog titled with
 * the project and version.
 */
package talvovia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JOptionPane;

/**
 * Shows the values of a ReleaseInfo class as text or in a Swing dialog.
 */
public class JReleaseInfoViewer {

	private final ReleaseInfo info;

	public JReleaseInfoViewer( Class<?> releaseInfoClass ) throws Exception {
		// The class must extend ReleaseInfo and have a no-argument constructor the viewer can
		// call; otherwise the reflective call or the cast throws, and the caller gets the
		// exception.
		info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	private String getText(){
		// Build Date is formatted by Date.toString in the default time zone, and the last line has
		// no trailing newline.
		return "Project: " + info.getProject() + "\n"
			+ "Version: " + info.getVersion() + "\n"
			+ "Build Number: " + info.getBuildNumber() + "\n"
			+ "Build Revision: " + info.getBuildRevision() + "\n"
			+ "Build Date: " + info.getBuildDate() + "\n"
			+ "Build Time Stamp: " + info.getBuildTimeStamp() + "\n"
			+ "Build Host: " + info.getBuildHost() + "\n"
			+ "Company: " + info.getCompany() + "\n"
			+ "Copyright: " + info.getCopyright() + "\n"
			+ "Mail: " + info.getMail() + "\n"
			+ "Home: " + info.getHome();
	}

	public void showText(){
		System.out.println( getText() );
	}

	/** Blocks until the dialog is closed. */
	public void showInfo(){
		JOptionPane.showMessageDialog( null, getText(), info.getProject() + " " + info.getVersion(), JOptionPane.INFORMATION_MESSAGE );
	}
}
