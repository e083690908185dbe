/*
 * Fills the static OAuthWizard_UserApprove string from the webapi messages bundle when the class
 * loads; get returns one shared instance.
 */
package com.quaneria.orkestra.webapi;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.quaneria.orkestra.webapi.messages";
    private static final Messages INSTANCE = new Messages();

    public static String OAuthWizard_UserApprove;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    public static Messages get() {
        return INSTANCE;
    }
}
