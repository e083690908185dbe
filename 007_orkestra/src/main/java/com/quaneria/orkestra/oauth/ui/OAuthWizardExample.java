package com.quaneria.orkestra.oauth.ui;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

/** Example: opens the approval wizard for the user given as first argument (default "alice"). */
public class OAuthWizardExample {
    public static void main(String[] args) {
        String user = args.length > 0 ? args[0] : "alice";
        Display display = new Display();
        int code = new WizardDialog(null, new OAuthWizard(() -> user)).open();
        System.out.println(code == WizardDialog.OK ? "approved by " + user : "not approved");
        display.dispose();
    }
}
