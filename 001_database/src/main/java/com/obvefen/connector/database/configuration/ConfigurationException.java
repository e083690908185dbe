package com.obvefen.connector.database.configuration;

/**
 * Raised when the connector configuration cannot be read, validated or initialized.
 */
public class ConfigurationException extends Exception
{
    public ConfigurationException( String message )
    {
        super( message );
    }

    public ConfigurationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
