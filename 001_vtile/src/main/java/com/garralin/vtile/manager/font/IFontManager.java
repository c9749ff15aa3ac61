package com.garralin.vtile.manager.font;

import com.garralin.vtile.manager.abstractclass.IServiceManager;
import com.garralin.vtile.model.Constants;
import com.garralin.vtile.model.font.IFontService;

/**
 * Manages font resources. A font is addressed either by id or by family together with style,
 * weight and file type. unRegisterByFamily removes every variant of a family at once. map takes
 * style and weight as integers, whereas get, unRegister and checkVersion take the enum types.
 */
public interface IFontManager extends IServiceManager<IFontService> {
    /**
     * 注销字体资源
     * @param id
     * @param style
     * @param weight
     * @param fontFileType
     * @throws Exception
     */
    void unRegister(String id, Constants.FONT_STYLE style, Constants.FONT_WEIGHT weight, Constants.FONT_FILE_TYPE fontFileType) throws Exception;

    /**
     * 根据字体族注销所有相关字体
     * @param id
     * @throws Exception
     */
    void unRegisterByFamily(String id) throws Exception;

    /**
     * 获取字体映射
     * @param family
     * @param style
     * @param weight
     * @return
     */
    String map(String family, Integer style, Integer weight);

    /**
     * 获取指定类型的字体映射json
     * @param type
     * @return
     */
    String fontsMap(String type);

    /**
     * 获取指定的字体
     * @param family
     * @param style
     * @param weight
     * @param fontFileType
     * @return
     */
    IFontService get(String family, Constants.FONT_STYLE style, Constants.FONT_WEIGHT weight, Constants.FONT_FILE_TYPE fontFileType);

    /**
     * 获取指定ID的json信息
     * @return
     */
    @Override
    String getJSON(String id);

    /**
     * 检测指定服务ID的版本号是否正确
     * @param family
     * @param style
     * @param weight
     * @param version
     * @param fontFileType
     * @return
     */
    boolean checkVersion(String family, Constants.FONT_STYLE style, Constants.FONT_WEIGHT weight, String version, Constants.FONT_FILE_TYPE fontFileType);

    /**
     * 检测指定服务ID的版本号是否正确
     * @param id
     * @param version
     * @return
     */
    boolean checkVersion(String id, String version);

    /**
     * 获取字体内容
     * @param id
     * @return
     */
    byte[] getContent(String id);

    /**
     * 获取客户端默认字体
     * @return
     * @throws Exception
     */
    String getDefaultFont() throws Exception;

    /**
     * 获取客户端不通用字体
     * @return
     * @throws Exception
     */
    String getForeendUnCommon() throws Exception;

    /**
     * 获取服务端不通用字体
     * @return
     * @throws Exception
     */
    String getBackendUnCommon() throws Exception;

    /**
     * 获取字体设置
     * @return
     * @throws Exception
     */
    String getFontConfig() throws Exception;
}
