/*
 * Holds a mutable pair of a double metric and an Object[] of properties, returned through the
 * IMetricsHolder getters; the array is kept by reference, so later changes to it show through
 * getProperties.
 */
package com.garralin.vtile.transform.dataholder.metrics;

import com.garralin.vtile.transform.dataholder.IMetricsHolder;

public class ObjectArrayMetricsHolder implements IMetricsHolder<Object[]>{
    double metrics;
    Object[] properties;

    public ObjectArrayMetricsHolder(double metrics,Object[] properties){
        this.metrics=metrics;
        this.properties=properties;
    }
    @Override
    public double getMetrics() {
        return metrics;
    }

    @Override
    public Object[] getProperties() {
        return properties;
    }

    public void setMetrics(double metrics) {
        this.metrics = metrics;
    }

    public void setProperties(Object[] properties) {
        this.properties = properties;
    }
}
