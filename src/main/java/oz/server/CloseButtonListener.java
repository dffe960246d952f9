/*
 * Hides the shared error window in OZServer.frame when the Close button this listener is attached
 * to is pressed.
 */
package oz.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseButtonListener implements ActionListener {

    final ReportPreviewThread preview;

    CloseButtonListener(ReportPreviewThread preview) {
        this.preview = preview;
    }

    public void actionPerformed(ActionEvent e) {
        OZServer.frame.setVisible(false);
    }
}
