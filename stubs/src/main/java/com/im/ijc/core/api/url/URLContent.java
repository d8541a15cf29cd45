/* Stand-in for the host application's URL content: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.url;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;

import java.util.List;

/** A parsed URL and what its parameters name. */
public interface URLContent {

    String getParameter(StandardProperty name);

    String getBaseURL();

    String toExternalForm();

    /** The schema named by the URL; with forceInit it is deployed and opened first. */
    DFSchema getSchema(boolean forceInit);

    DFDataTree getDFDataTree();

    List<DFView> getDFViews();
}
