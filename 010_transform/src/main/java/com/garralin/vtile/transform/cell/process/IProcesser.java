/*
 * Contract for consuming a batch of rows with property names and id and geometry column indexes.
 */
package com.garralin.vtile.transform.cell.process;

import java.util.List;

public interface IProcesser<T> {
    public void process(List<Object[]> dataArr, String[] propertyFields, int idIndex, int spatialIndex);
}
