/*
 * Supplies the user name that the approval wizard binds into its title.
 */
package com.quaneria.orkestra.webapi;

public interface OAuthRequest {
    String getUser();
}
