/* Stand-in for the host application's URL properties: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.url;

import java.util.Map;

import org.openide.util.Lookup;

/** The base URL and named parameters of a URL being built or read. */
public interface URLProperties extends Lookup.Provider {

    Map<String, String> getProperties();

    String getProperty(String name);

    String getProperty(StandardProperty name);

    void setProperty(String name, String value);

    String getBaseURL();

    void setBaseURL(String url);

    /** The URL text, or null without a base URL. */
    String toExternalForm();
}
