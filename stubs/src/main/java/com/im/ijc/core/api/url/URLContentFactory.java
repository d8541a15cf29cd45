/* Stand-in for the host application's URL content factory: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.url;

import java.net.MalformedURLException;

import org.openide.util.Lookup;

/** Makes URL contents and properties; the implementation is found through the default lookup. */
public abstract class URLContentFactory {

    public static URLContentFactory getDefault() {
        return Lookup.getDefault().lookup(URLContentFactory.class);
    }

    public abstract URLContent createURLContent(String url) throws MalformedURLException;

    public abstract URLContent createURLContent(URLProperties parameters);

    public abstract URLProperties createProperties();
}
