/*
 * A tile cutter cell that also holds a filter level and reports whether the per-level filters are
 * the same.
 */
package com.garralin.vtile.transform.cell.layout;

import com.garralin.vtile.transform.cell.ITileCutterCell;

//＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃ 切片布局预切接口 ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃#
public interface ITileLayoutPrecutter<T, R> extends ITileCutterCell<T, R> {
	public void setFilterLevel(Integer filterLevel);

	public Integer getFilterLevel();

	public boolean isSameFilter();
}
