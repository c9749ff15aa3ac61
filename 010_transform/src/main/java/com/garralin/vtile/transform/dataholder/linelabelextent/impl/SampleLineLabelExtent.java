/*
 * Concrete line-label tile holder that keeps all of SampleExtentDataHolderImpl's behavior
 * unchanged and adds only the LineLabelExtent type. LineLabelExtentArray creates one for each tile
 * in its tree.
 */
package com.garralin.vtile.transform.dataholder.linelabelextent.impl;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.abstractclass.SampleExtentDataHolderImpl;
import com.garralin.vtile.transform.dataholder.linelabelextent.LineLabelExtent;
import com.garralin.vtile.transform.writer.Writer;

/**线标注瓦片数据容器
 * */
public class SampleLineLabelExtent extends SampleExtentDataHolderImpl implements LineLabelExtent {
	/**
	 * 带参构造
	 */
	public SampleLineLabelExtent(GridExtent extent,Writer writer, ExtentDataHolder parent) {
		// A null parent makes this holder the main holder of its tree.
		super(extent,writer,parent);
	}
}
