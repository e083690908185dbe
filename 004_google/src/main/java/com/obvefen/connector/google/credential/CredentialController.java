/*
 * Runs the OAuth authorization-code flow for a browser. /consent redirects to the flow's
 * authorization URL, and the provider sends the user back to /credential with a code, which is
 * exchanged for tokens returned as the token response's JSON.
 */
package com.obvefen.connector.google.credential;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;

import java.io.IOException;

import javax.annotation.Resource;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.servlet.view.RedirectView;

/** Gets a user's consent from Google and answers the tokens the calls to /documents and /spreadsheets then send. */
@RestController
public class CredentialController {

    @Resource
    private AuthorizationCodeFlow authorizationCodeFlow;

    @GetMapping("/consent")
    public RedirectView consent() {
        return new RedirectView(authorizationCodeFlow.newAuthorizationUrl().setRedirectUri(redirectUri()).build());
    }

    @GetMapping(value = "/credential", produces = MediaType.APPLICATION_JSON_VALUE)
    public String credential(@RequestParam String code) throws IOException {
        return authorizationCodeFlow.newTokenRequest(code).setRedirectUri(redirectUri()).execute().toString();
    }

    /**
     * Both steps build this same URI from the current context path, since the token exchange's
     * redirect URI must match the one sent with the authorization request.
     */
    private static String redirectUri() {
        return ServletUriComponentsBuilder.fromCurrentContextPath().path("/credential").toUriString();
    }
}
