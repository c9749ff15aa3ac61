package com.garralin.vtile.transform.dataholder.screenextent;

import com.garralin.vtile.transform.dataholder.ExtentDataHolder;

//瓦片对象（瓦片瓦格数据）
public interface ScreenExtent  extends ExtentDataHolder {

}
