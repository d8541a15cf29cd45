/* Stand-in for the host application's schema types: plain replacement so this module builds and runs. */
package com.im.df.api;

/** Kinds of schema, with the index they are stored under. */
public enum SchemaType {
    LOCAL(0), REMOTE(1);

    private final int permanentIndex;

    SchemaType(int permanentIndex) {
        this.permanentIndex = permanentIndex;
    }

    public int getPermanentIndex() {
        return permanentIndex;
    }
}
