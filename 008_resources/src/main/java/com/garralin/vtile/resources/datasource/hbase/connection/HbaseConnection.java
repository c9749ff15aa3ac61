/*
 * Holds the base URL and namespace of an HBase source. Its constructor runs checkHBaseAvailable,
 * so no instance exists unless the toolkit API class can be loaded.
 */
package com.garralin.vtile.resources.datasource.hbase.connection;

/**
 * @description:  用于检查服务器中是否存在com.garralin.atlas.gis.toolkit的jar包，如果没有，直接抛出异常并给出提示信息.
 */
public class HbaseConnection {
    private String url;
    private String namespace;

    public HbaseConnection(String url, String namespace) {
        this.url = url;
        this.namespace = namespace;
        HbaseConnection.checkHBaseAvailable();
    }

    public static void checkHBaseAvailable() {
        try {
            // Only whether the class loads matters; a ClassNotFoundException becomes an unchecked
            // RuntimeException.
            Class.forName("com.garralin.atlas.gis.toolkit.meta.api.AtlasGisToolkitApi");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("标准版不支持HBase，请使用矢量瓦片高级版本，并安装HBase扩展模块！");
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }



}
