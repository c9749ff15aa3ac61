/*
 * Data for one simplification rule: a filter SQL string paired with a simplify value, both null
 * until set. LayerLevelBean holds an array of these.
 */
package com.garralin.vtile.model.vector_service.layer;

public class SimplifyBean {

    protected String filterSQL;
    protected Double simplify;

    public SimplifyBean() {
    }

    public String getFilterSQL() {
        return this.filterSQL;
    }

    public void setFilterSQL(String filterSQL) {
        this.filterSQL = filterSQL;
    }

    public Double getSimplify() {
        return this.simplify;
    }

    public void setSimplify(Double simplify) {
        this.simplify = simplify;
    }


}
