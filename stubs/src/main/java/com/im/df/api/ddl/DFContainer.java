/* Stand-in for the host application's item container: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ordered items of one kind, found by id. */
public final class DFContainer<T extends DFItem> {

    private final List<T> items = new ArrayList<T>();

    public synchronized List<T> getItems() {
        return Collections.unmodifiableList(new ArrayList<T>(items));
    }

    public synchronized T findItemById(String id) {
        for (T t : items) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    public synchronized List<String> getAllItemIds() {
        List<String> ids = new ArrayList<String>();
        for (T t : items) {
            ids.add(t.getId());
        }
        return ids;
    }

    public synchronized void add(T item) {
        items.add(item);
    }
}
