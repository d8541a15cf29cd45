/* Stand-in for the host application's query: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

/**
 * A query over the root entity of a data tree. The expression is a conjunction of conditions
 * joined with '&amp;', each field=value or field!=value.
 */
public final class DFQuery extends DFItem {

    private final DFDataTree dataTree;
    private final String expression;

    public DFQuery(String id, String name, DFDataTree dataTree, String expression) {
        super(id, name, dataTree.getSchema());
        this.dataTree = dataTree;
        this.expression = expression;
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    public String getExpression() {
        return expression;
    }
}
