/* Stand-in for the host application's temporary lists and queries: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.lists;

import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;

import java.util.Map;
import java.util.WeakHashMap;

/** Lists and queries of this session that are not saved in their schema. */
public final class TemporaryListsAndQueries {

    private static final Map<DFDataTree, DFContainer<DFQuery>> QUERIES = new WeakHashMap<DFDataTree, DFContainer<DFQuery>>();
    private static final Map<DFEntity, DFContainer<DFList>> LISTS = new WeakHashMap<DFEntity, DFContainer<DFList>>();

    private TemporaryListsAndQueries() {
    }

    public static synchronized DFContainer<DFQuery> getQueriesFor(DFDataTree dataTree) {
        return QUERIES.computeIfAbsent(dataTree, k -> new DFContainer<DFQuery>());
    }

    public static synchronized DFContainer<DFList> getListsFor(DFEntity entity) {
        return LISTS.computeIfAbsent(entity, k -> new DFContainer<DFList>());
    }

    public static void addQuery(DFQuery query) {
        getQueriesFor(query.getDataTree()).add(query);
    }

    public static void addList(DFList list) {
        getListsFor(list.getEntity()).add(list);
    }
}
