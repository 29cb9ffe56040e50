// Stand-in for the Paper API: org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/** The configuration text could not be read. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
