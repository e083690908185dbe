/*
 * A Spring MVC interceptor that, before each handler runs, builds a Credential from the tokens on
 * the request and keeps it in a static ThreadLocal that handler code reads through intercepted().
 * afterCompletion clears it, so the value lasts for one request on that thread. A request carrying
 * neither token is refused with AuthorizationFailureException before any handler runs.
 */
package com.obvefen.connector.google.credential;

import com.obvefen.connector.google.AuthorizationFailureException;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Builds, for each request, the Credential from the flow and the tokens the caller sends (access_token and/or
 * refresh_token, as request header or parameter) and holds it for the request's thread.
 */
public class CredentialInterceptor implements HandlerInterceptor {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";

    /**
     * Because this is static, all interceptor instances share one slot per thread; reading it
     * outside a request, or on another thread, gives null.
     */
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

    private AuthorizationCodeFlow authorizationCodeFlow;

    public void setAuthorizationCodeFlow(AuthorizationCodeFlow authorizationCodeFlow) {
        this.authorizationCodeFlow = authorizationCodeFlow;
    }

    public static Credential intercepted() {
        return CREDENTIAL.get();
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String accessToken = token(request, ACCESS_TOKEN);
        String refreshToken = token(request, REFRESH_TOKEN);
        if (accessToken == null && refreshToken == null) {
            throw new AuthorizationFailureException("Missing " + ACCESS_TOKEN + " or " + REFRESH_TOKEN);
        }
        // setRefreshToken(null) is accepted, which leaves a credential holding only the access
        // token.
        TokenResponse tokens = new TokenResponse().setRefreshToken(refreshToken);
        if (accessToken != null) {
            tokens.setAccessToken(accessToken); // without one, the credential gets one with the refresh token first
        }
        CREDENTIAL.set(authorizationCodeFlow.createAndStoreCredential(tokens, null));
        return true;
    }

    private static String token(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        // The header wins when it has non-blank text; otherwise the parameter is used, trimmed,
        // and a blank or missing parameter gives null. Example: a header of "  " and a parameter
        // of " abc " give "abc".
        return StringUtils.isNotBlank(value) ? value : StringUtils.trimToNull(request.getParameter(name));
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        CREDENTIAL.remove();
    }
}
