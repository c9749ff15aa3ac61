/*
 * Per-level configuration for a layer: a filter SQL string built up clause by clause, a default
 * simplify value, optional simplify rules, the level number, the dataset id, and line cutting
 * parameters with defaults. addSQLFilter is the only method with logic. LayerShell hands each bean
 * to a LayerLevelShell, which serves it as an ILayerLevel.
 */
package com.garralin.vtile.model.vector_service.layer;

public class LayerLevelBean {

    /**
     * Starts empty rather than null, so addSQLFilter takes its first branch until a clause has
     * been added.
     */
    protected String filterSQL = "";

    protected Double simplifyForLayerLevel = LayerLevelBean.DEFAULT_SIMPLIFY_VALUE;

    /**
     * Default cutting values of 400, 20 and 2, kept until a setter replaces them.
     */
    protected Integer lineCutBase = 400;
    protected Integer minCutPixel = 20;
    protected Integer minCutPoint = 2;
    public Double getSimplifyForLayerLevel() {
        return simplifyForLayerLevel;
    }

    public void setSimplifyForLayerLevel(Double simplifyForLayerLevel) {
        this.simplifyForLayerLevel = simplifyForLayerLevel;
    }

    protected SimplifyBean[]  simplifyArr;
    protected Integer level;
    protected String dataSetId;
    /**
     * virtual has no setter in this class, so it stays false unless the protected field is written
     * directly.
     */
    protected Boolean virtual = false;
    public static final Double DEFAULT_SIMPLIFY_VALUE = 0.0D;
    /**
     * An SQL condition that never holds, so a filter made of it matches no rows.
     */
    public static final String NOT_CUT_FILTER = "1 = 2";
    protected Integer pointSimplifyblockSize;
    protected Integer pointSimplifyGridSize;

    public LayerLevelBean() {
    }

    public String getFilterSQL() {
        return this.filterSQL;
    }

    public void setFilterSQL(String filterSQL) {
        this.filterSQL = filterSQL;
    }


    public SimplifyBean[] getSimplifyArr() {
        return this.simplifyArr;
    }

    public void setSimplifyArr(SimplifyBean[] simplifyArr) {
        this.simplifyArr = simplifyArr;
    }

    public Integer getLevel() {
        return this.level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getDataSetId() {
        return this.dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Boolean getVirtual() {
        return this.virtual;
    }

    public Integer getLineCutBase() {
        return lineCutBase;
    }

    public void setLineCutBase(Integer lineCutBase) {
        this.lineCutBase = lineCutBase;
    }

    public Integer getMinCutPixel() {
        return minCutPixel;
    }

    public void setMinCutPixel(Integer minCutPixel) {
        this.minCutPixel = minCutPixel;
    }

    public Integer getMinCutPoint() {
        return minCutPoint;
    }

    public void setMinCutPoint(Integer minCutPoint) {
        this.minCutPoint = minCutPoint;
    }

    /**
     * Later clauses are appended in parentheses, and the existing filter is wrapped when one is
     * appended. For example, "a=1" then "b=2" gives "(a=1) and (b=2)".
     */
    public void addSQLFilter(String sql) {
        // Null and empty filterSQL both count as no filter, so the first clause is stored without
        // parentheses. A third call nests again: adding "c=3" to "(a=1) and (b=2)" gives "((a=1)
        // and (b=2)) and (c=3)".
        if ("".equals(this.filterSQL) || this.filterSQL == null) {
            this.filterSQL = sql;
        } else {
            this.filterSQL = "(" + this.filterSQL + ") and (" + sql + ")";
        }

    }

}
