/* Stand-in for the host application's URL status sink: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.url;

/** Where a URL task's customizer reports whether the URL can be made. */
public interface URLStatus {

    void showStatus(String message, boolean valid);
}
