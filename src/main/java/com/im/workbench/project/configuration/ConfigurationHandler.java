package com.im.workbench.project.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.logging.Level;

import org.dom4j.DocumentException;

/**
 * One row of the configurations list in Options: a codebase and, for a row of a deployed
 * configuration, that configuration. Rows of the same deployed configuration are equal; rows of
 * new codebases are equal by codebase.
 */
public final class ConfigurationHandler {

    private String codebase;
    private Configuration configuration;
    private final Configuration existingConfiguration;

    public ConfigurationHandler() {
        // The cast picks the String constructor; a bare null would be ambiguous between the two.
        this((String) null);
    }

    public ConfigurationHandler(String codebase) {
        this.codebase = codebase;
        this.existingConfiguration = null;
    }

    ConfigurationHandler(Configuration existingConfiguration) {
        this.codebase = existingConfiguration.getCodebase();
        this.existingConfiguration = existingConfiguration;
        // The row starts with its deployed configuration until validate replaces it.
        this.configuration = existingConfiguration;
    }

    public String getCodebase() {
        return codebase;
    }

    public void setCodebase(String codebase) {
        this.codebase = codebase;
    }

    /**
     * Fetches and parses the configuration at the codebase; getConfiguration gives the result.
     */
    public boolean validate() {
        // Cleared first, so a failed validation leaves getConfiguration null.
        configuration = null;
        if (codebase == null || codebase.trim().length() == 0) {
            return false;
        }
        // Fetched and parsed with the trimmed codebase, while the stored codebase keeps what was
        // typed.
        try (InputStream is = Configuration.openStream(codebase.trim())) {
            configuration = Configuration.parse(is, codebase.trim(), -1);
        } catch (IOException | DocumentException ex) {
            // Logged only at FINE: callers learn of a failure through the false result.
            Configuration.LOG.log(Level.FINE, ex.getMessage(), ex);
        }
        return configuration != null;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * The deployed configuration this row stands for; null for a new codebase.
     */
    public Configuration getExistingConfiguration() {
        return existingConfiguration;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigurationHandler)) {
            return false;
        }
        ConfigurationHandler other = (ConfigurationHandler) obj;
        // A row of a deployed configuration equals only a row of that same object, never a new
        // row, even one with the same codebase.
        if (existingConfiguration != null || other.existingConfiguration != null) {
            return existingConfiguration == other.existingConfiguration;
        }
        return Objects.equals(codebase, other.codebase);
    }

    @Override
    public int hashCode() {
        // The identity hash matches the identity comparison in equals.
        return existingConfiguration != null ? System.identityHashCode(existingConfiguration) : Objects.hashCode(codebase);
    }
}
