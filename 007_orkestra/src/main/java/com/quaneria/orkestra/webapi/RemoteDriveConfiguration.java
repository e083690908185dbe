/*
 * Declares a public class with no fields or methods, so instances carry no data.
 */
package com.quaneria.orkestra.webapi;

public class RemoteDriveConfiguration {
}
