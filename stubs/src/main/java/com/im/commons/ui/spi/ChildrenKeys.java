/* Stand-in for the host application's keyed children: plain replacement so this module builds and runs. */
package com.im.commons.ui.spi;

import com.im.commons.ui.UIUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.openide.nodes.Children;

/** Children.Keys whose keys may be set from any thread: they are set on the event thread. */
public abstract class ChildrenKeys<T> extends Children.Keys<T> {

    public void setKeysInEDT(T[] keys) {
        setKeysInEDT(Arrays.asList(keys));
    }

    public void setKeysInEDT(Collection<? extends T> keys) {
        final List<T> copy = new ArrayList<T>(keys);
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                setKeys(copy);
            }
        });
    }
}
