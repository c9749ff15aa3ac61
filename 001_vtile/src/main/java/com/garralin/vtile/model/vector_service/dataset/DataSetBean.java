/*
 * Holds the query settings of one dataset as plain mutable strings: an attribute filter, a sort
 * field and direction, a spatial filter, the id of the data service it reads from, an srid, a bbox
 * and a row count. It does no validation or parsing. DataSetShell reads the filter, sort and data
 * service id from it.
 */
package com.garralin.vtile.model.vector_service.dataset;

public class DataSetBean {
    protected String id;
    /**
     * filter, sortFiled, sort and spatialFilter start as null, so their getters return null until
     * a setter runs.
     */
    protected String filter = null;
    protected String sortFiled = null;
    protected String sort = null;
    protected String spatialFilter = null;
    protected String dataServiceId;
    protected String srid;
    protected String bbox;
    protected Integer rows;

    public DataSetBean() {
    }

    /**
     * Sets only the id and the data service id. DataSetShell looks the service up by that id when
     * it is constructed and throws if the id names no service.
     */
    public DataSetBean(String id, String dataServiceId) {
        this.dataServiceId = dataServiceId;
        this.id = id;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Sets field and direction together. The one-argument overloads further down change only one
     * of them.
     */
    public void setSort(String sortFiled, String sort) {
        this.sortFiled = sortFiled;
        this.sort = sort;
    }

    /**
     * Writes the spatialFilter field despite the parameter name. The attribute filter set by
     * setFilter is left untouched.
     */
    public void setSpatialFilter(String filter) {
        this.spatialFilter = filter;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setSortFiled(String sortFiled) {
        this.sortFiled = sortFiled;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public String getId() {
        return this.id;
    }

    public String getFilter() {
        return this.filter;
    }

    public String getSortFiled() {
        return this.sortFiled;
    }

    public String getSort() {
        return this.sort;
    }

    public String getSpatialFilter() {
        return this.spatialFilter;
    }

    public String getDataServiceId() {
        return this.dataServiceId;
    }

    public String getSrid() {
        return srid;
    }

    public void setSrid(String srid) {
        this.srid = srid;
    }

    public String getBbox() {
        return bbox;
    }

    public void setBbox(String bbox) {
        this.bbox = bbox;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }


}
