/*
 * Pairs a numeric metric with a properties value of type T.
 */
package com.garralin.vtile.transform.dataholder;

public interface IMetricsHolder<T> {

	public double getMetrics();

	public T getProperties();

}
