package com.garralin.vtile.transform.dataholder;

/**
 * 采样数据容器 ，只是有个标识而已
 *
 */
public interface SampleExtentDataHolder extends ExtentDataHolder {

}
