/* Stand-in for the host application's URL parameter names: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.url;

/** The parameters a URL may carry, with their names in the URL. */
public enum StandardProperty {
    PROJECT("project"), // NOI18N
    SCHEMA("schema"), // NOI18N
    DATA_TREE("datatree"), // NOI18N
    VIEW("view"), // NOI18N
    PERMANENT_QUERY("query"), // NOI18N
    PERMANENT_LIST("list"), // NOI18N
    SELECTED_ROW("rows"), // NOI18N
    ACTION("action"); // NOI18N

    private final String name;

    StandardProperty(String name) {
        this.name = name;
    }

    /** The parameter's name in the URL. */
    public String getName() {
        return name;
    }
}
