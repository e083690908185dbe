package com.quaneria.orkestra.oauth.ui;

import com.quaneria.orkestra.webapi.Messages;
import com.quaneria.orkestra.webapi.OAuthRequest;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;

import proguard.annotation.Keep;

@Keep
public class OAuthWizard extends Wizard {
    private OAuthRequest request;
    
    public OAuthWizard(OAuthRequest request) {
        setWindowTitle(NLS.bind(Messages.get().OAuthWizard_UserApprove, request.getUser()));
        this.request = request;
        
    }
}
