/*
 * Marks the single-threaded tile holder as a ScreenExtent; all behavior comes from
 * SampleExtentDataHolderImpl, and ScreenExtentArray picks it whenever the created writer is not a
 * ConcurrentVarintWriter.
 */
package com.garralin.vtile.transform.dataholder.screenextent.impl;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.abstractclass.SampleExtentDataHolderImpl;
import com.garralin.vtile.transform.dataholder.screenextent.ScreenExtent;
import com.garralin.vtile.transform.writer.Writer;

//瓦片对象（瓦片瓦格数据）
public class SampleScreenExtent  extends SampleExtentDataHolderImpl  implements ScreenExtent  {
    public SampleScreenExtent(GridExtent extent, Writer writer ,ExtentDataHolder parent){
       super(extent,writer,parent);
    }

}
