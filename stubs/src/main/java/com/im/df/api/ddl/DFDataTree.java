/* Stand-in for the host application's data tree: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

/** A data tree over a root entity, with its views and permanent queries. */
public final class DFDataTree extends DFItem {

    /** The root vertex: the entity whose rows the data tree shows. */
    public static final class Vertex {

        private final DFDataTree dataTree;
        private final DFEntity entity;

        Vertex(DFDataTree dataTree, DFEntity entity) {
            this.dataTree = dataTree;
            this.entity = entity;
        }

        public DFEntity getEntity() {
            return entity;
        }

        public DFDataTree getDataTree() {
            return dataTree;
        }
    }

    private final Vertex rootVertex;
    private final DFContainer<DFView> views = new DFContainer<DFView>();
    private final DFContainer<DFQuery> queries = new DFContainer<DFQuery>();

    public DFDataTree(String id, String name, DFEntity rootEntity) {
        super(id, name, rootEntity.getSchema());
        this.rootVertex = new Vertex(this, rootEntity);
    }

    public Vertex getRootVertex() {
        return rootVertex;
    }

    public DFContainer<DFView> getViews() {
        return views;
    }

    public DFContainer<DFQuery> getQueries() {
        return queries;
    }
}
