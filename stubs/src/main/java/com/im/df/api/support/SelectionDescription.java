/* Stand-in for the host application's row selection: plain replacement so this module builds and runs. */
package com.im.df.api.support;

import java.util.Arrays;

/** Selected row indexes of a result set. */
public final class SelectionDescription {

    private final int[] indices;

    public SelectionDescription(int[] indices) {
        this.indices = indices.clone();
        Arrays.sort(this.indices);
    }

    /** The lowest selected index, -1 when nothing is selected. */
    public int getMinSelectionIndex() {
        return indices.length == 0 ? -1 : indices[0];
    }

    public int[] getSelectedIndices() {
        return indices.clone();
    }
}
