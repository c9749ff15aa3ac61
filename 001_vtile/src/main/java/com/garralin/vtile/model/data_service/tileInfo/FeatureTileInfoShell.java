package com.garralin.vtile.model.data_service.tileInfo;

import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.service.client.Client;

/**
 * Wraps a FeatureTileInfoBean. Level, group fields and area field come from the bean; data source
 * and storage name from its storage info, which stays null while the bean carries none.
 */
public class FeatureTileInfoShell implements IFeatureTileInfo {
    FeatureTileInfoBean bean;
    IStorageInfo storageInfo;

    public FeatureTileInfoShell(Client client, FeatureTileInfoBean bean) {
        this.bean = bean;
        StorageInfoBean storageInfoBean = bean.getStorageInfo();
        if (storageInfoBean != null)
            storageInfo = new StorageInfoShell(client, storageInfoBean);
    }

    @Override
    public IDataSourceInService getDataSource() {
        return storageInfo == null ? null : storageInfo.getDataSource();
    }

    @Override
    public FeatureTileInfoBean getBean() {
        return bean;
    }

    @Override
    public Integer getLevel() {
        return bean.getLevel();
    }

    @Override
    public String[] getGroupFields() {
        return bean.getGroupFields();
    }

    @Override
    public String getAreaField() {
        return bean.getAreaField();
    }

    @Override
    public String getStorageName() {
        return storageInfo == null ? null : storageInfo.getStorageName();
    }

    @Override
    public void drop() {
        if (storageInfo != null)
            storageInfo.drop();
    }

    @Override
    public IStorageInfo getStorageInfo() {
        return storageInfo;
    }

    /**
     * Keeps the shell and the bean in step; the argument must not be null.
     */
    @Override
    public void setStorageInfo(IStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
        bean.setStorageInfo(storageInfo.getBean());
    }
}
