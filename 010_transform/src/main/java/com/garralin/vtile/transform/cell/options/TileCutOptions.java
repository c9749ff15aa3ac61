/*
 * Carries the options for one cut: an extra SQL filter plus start, limit and a mark for reaching
 * the limit. MapTilePrecutter clones one copy per layer before setting that layer's filter.
 */
package com.garralin.vtile.transform.cell.options;

public class TileCutOptions implements Cloneable {
    /**
     * SQL过滤
     */
    String extraSqlFilter;
    /**
     * 数据限制
     */
    int start = 0;
    int limit = -1;

    Boolean limitMark = false; //是否达到上限

    public TileCutOptions() {

    }

    public TileCutOptions(String extraSqlFilter) {
        this.extraSqlFilter = extraSqlFilter;
    }

    public TileCutOptions(String extraSqlFilter, int start, int limit) {
        this.extraSqlFilter = extraSqlFilter;
        this.start = start;
        this.limit = limit;
    }

    public String getExtraSqlFilter() {
        return extraSqlFilter;
    }

    public void setExtraSqlFilter(String extraSqlFilter) {
        this.extraSqlFilter = extraSqlFilter;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Boolean getLimitMark() {
        return limitMark;
    }

    public void setLimitMark(Boolean limitMark) {
        this.limitMark = limitMark;
    }


    /**
     * Object.clone copies the fields shallowly, which is enough because String, int and Boolean
     * values are never changed in place. Since the class implements Cloneable, the catch branch
     * and the null return are not reached.
     */
    @Override
    public TileCutOptions clone() {
        try {
            TileCutOptions options = (TileCutOptions) super.clone();
            return options;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
