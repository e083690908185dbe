package com.quaneria.orkestra.oauth.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

class OAuthWizardTest {

    @Test
    void dialogIsTitledForTheUserAndFinishClosesIt() {
        Display display = new Display();
        try {
            String[] title = new String[1];
            boolean[] finishEnabled = new boolean[1];
            boolean[] timedOut = new boolean[1];
            var dialog = new WizardDialog(null, new OAuthWizard(() -> "alice")) {
                void finish() {
                    Button button = getButton(IDialogConstants.FINISH_ID);
                    finishEnabled[0] = button.isEnabled();
                    button.notifyListeners(SWT.Selection, new Event());
                }
            };
            display.timerExec(500, () -> {
                title[0] = dialog.getShell().getText();
                dialog.finish();
            });
            // bound: a dialog still open after 20 s is closed and the test fails
            display.timerExec(20000, () -> {
                if (dialog.getShell() != null) {
                    timedOut[0] = dialog.close();
                }
            });

            assertEquals(Window.OK, dialog.open());
            assertFalse(timedOut[0], "Finish did not close the dialog");
            assertEquals("Approve access for alice", title[0]);
            assertTrue(finishEnabled[0]);
            assertNull(dialog.getShell());
        } finally {
            display.dispose();
        }
    }
}
