/*
 * One simplification rule that pairs a filter and its expression text with a simplify value.
 */
package com.garralin.vtile.model.vector_service.layer;

import com.garralin.vtile.resources.inmemoryold.IArrayFilter;

public interface ISimplify {
    IArrayFilter getFilter();

    String getFilterExpressionFilter();

    Double getSimplify();
}
