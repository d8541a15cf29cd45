/* Stand-in for the host application's filtered data trees capability: plain replacement so this module builds and runs. */
package com.im.df.api.friend.capabilities;

import com.im.df.api.ddl.DFDataTree;

import java.util.List;

/** A schema's data trees, some of which may be filtered out of sight. */
public interface FilteredDataTreesCapability {

    List<DFDataTree> getAllDataTrees();

    boolean isFiltered(String dataTreeId);

    void makeDataTreeVisible(String dataTreeId);
}
