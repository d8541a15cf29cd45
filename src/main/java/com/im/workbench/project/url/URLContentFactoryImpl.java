/*
 * Factory that builds URLContentImpl objects either from a URL string, which may throw
 * MalformedURLException, or from existing properties, and supplies new URLPropertiesImpl instances
 * for callers to fill.
 */
package com.im.workbench.project.url;

import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.url.URLProperties;

import java.net.MalformedURLException;

public class URLContentFactoryImpl extends URLContentFactory {

    @Override
    public URLContent createURLContent(String url) throws MalformedURLException {
        return URLContentImpl.create(url);
    }

    @Override
    public URLContent createURLContent(URLProperties parameters) {
        return URLContentImpl.create(parameters);
    }


    @Override
    public URLProperties createProperties() {
        return new URLPropertiesImpl();
    }
}
