/*
 * Shows a version dialog when the macOS application menu's About item is chosen, using the shell
 * and image given at construction. The dialog is built and opened later on the SWT display thread.
 */
package control;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AppleMenuListener extends ApplicationAdapter {
	private Shell m_shell = null;
	
	private Image m_flash32Img;
	
	public AppleMenuListener(Shell shell, Image image) {
		m_shell = shell;
		
		m_flash32Img = image;
	}
	
	@Override
	public void handleAbout(ApplicationEvent event) {
		// SWT widgets must be made on the display thread; asyncExec queues the dialog there
		// without blocking this handler.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				System.out.println("version menu");
				if (m_flash32Img != null) {
					System.out.println("flash32Img not null");
				}
				else {
					System.out.println("flash32Img null");
				}
				
				MessageDialog dialog = new MessageDialog(m_shell, "Version", m_flash32Img, "\nRemoteCall 5.0\n\n\n\nVersion 1.0.4.1 (build date : 20101105)\n\nCopyright \ufffd\ufffd 2004~2010 Example Software Inc. ALL RIGHTS RESERVED.", MessageDialog.NONE, new String[] {IDialogConstants.OK_LABEL}, 0) {
					// A fixed 510 by 230 size replaces the size the dialog would compute.
					protected Point getInitialSize() {
						return new Point(510, 230);
					}
					
					public Image getImage() {
						return m_flash32Img ;		
					}
				};
				dialog.open();
			}
		});
		
		// Marks the request handled at once, before the queued dialog opens, so the platform skips
		// its default About box.
		event.setHandled(true);
	}
}
