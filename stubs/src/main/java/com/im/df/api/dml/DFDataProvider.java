/* Stand-in for the host application's data provider: plain replacement so this module builds and runs. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;

import java.util.HashMap;
import java.util.Map;

/** Gives the one default result set of each data tree. */
public final class DFDataProvider {

    private final Map<DFDataTree, DFResultSet> resultSets = new HashMap<DFDataTree, DFResultSet>();

    /** The data tree's default result set, created over all root rows on first use. */
    public synchronized DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean create, DFEnvironmentRO env) {
        DFResultSet rs = resultSets.get(dataTree);
        if (rs == null) {
            rs = new DFResultSet(dataTree);
            resultSets.put(dataTree, rs);
        }
        return rs;
    }
}
