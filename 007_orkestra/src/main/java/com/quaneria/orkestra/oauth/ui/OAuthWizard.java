/*
 * Builds a one-page JFace wizard for approving an OAuth request, with a window title naming the
 * request's user. The single page copies that title and shows only an empty composite, and
 * finishing always returns true.
 */
package com.quaneria.orkestra.oauth.ui;

import com.quaneria.orkestra.webapi.Messages;
import com.quaneria.orkestra.webapi.OAuthRequest;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import proguard.annotation.Keep;

@Keep
public class OAuthWizard extends Wizard {
    private OAuthRequest request;
    
    public OAuthWizard(OAuthRequest request) {
        // The title is set here, before addPages runs, so the page can reuse it. A null request
        // fails at this line, before the field is assigned.
        setWindowTitle(NLS.bind(Messages.get().OAuthWizard_UserApprove, request.getUser()));
        this.request = request;
        
    }

    @Override
    public void addPages() {
        addPage(new WizardPage("approve", getWindowTitle(), null) {
            @Override
            public void createControl(Composite parent) {
                setControl(new Composite(parent, SWT.NONE));
            }
        });
    }

    @Override
    public boolean performFinish() {
        return true;
    }
}
