/*
 * Reads fonts from Postgres by joining tb_font to tb_font_family and turning each row into a
 * FontShell. A font's id is not a column but the family name and file type joined by a dot, so
 * findOne and exists match on that concatenation and mapToBean rebuilds it the same way. findOne
 * and exists run the same single-row query, switching to FETCH FIRST syntax when the base class
 * flags the database as Derby, while findAll uses a field list without the font content.
 */
package com.garralin.vtile.dao.font;

import com.alibaba.fastjson.JSON;
import com.garralin.vtile.dao.AbstractPostgresDao;
import com.garralin.vtile.entity.FontEntity;
import com.garralin.vtile.model.Constants;
import com.garralin.vtile.model.font.FontBean;
import com.garralin.vtile.model.font.FontBuilder;
import com.garralin.vtile.model.font.FontShell;
import com.garralin.vtile.model.font.IFontService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontPgDao extends AbstractPostgresDao<IFontService, FontBuilder> {

    Logger logger = LoggerFactory.getLogger(FontPgDao.class);
    protected final static String TABLE_NAME = "tb_font";

    public FontPgDao(DataSource dataSource, FontBuilder builder) {
        super(dataSource, TABLE_NAME, builder);
    }

    /**
     * The list fields leave out tf.f_content, so findAll does not load font files; tff.f_name is
     * aliased to f_family_name so the family name reaches the entity under that key.
     */
    protected final static String LIST_QUERY_FIELDS = "tf.f_type, tf.f_font_style, tf.f_font_weight, tff.f_name as f_family_name, tff.*";
    protected final static String SINGLE_QUERY_FIELDS = "tf.f_content, tf.f_type, tf.f_font_style, tf.f_font_weight, tff.f_name as f_family_name, tff.*";

    @Override
    public IFontService findOne(String id) {
        // A family named "Sans" with f_type value T is found by the id "Sans.T"; the left join
        // plus "tff.f_id is not null" drops fonts whose family row is missing.
        String sql = "select " + SINGLE_QUERY_FIELDS + "  " +
                "from tb_font tf left join tb_font_family tff on tf.f_family_id = tff.f_id where tff.f_name || '.' || tf.f_type  = ?" +
                " and tff.f_id is not null limit 1";

        try {
            // Derby has no LIMIT clause, so the same query is rebuilt with FETCH FIRST 1 ROWS
            // ONLY.
            if (isDerby) {
                sql = "select " + SINGLE_QUERY_FIELDS + "  " +
                        "from tb_font tf left join tb_font_family tff on tf.f_family_id = tff.f_id where tff.f_name || '.' || tf.f_type  = ?" +
                        " and tff.f_id is not null FETCH FIRST 1 ROWS ONLY";
            }
            List<Map<String, Object>> list = this.jdbcExecute(sql, Collections.singletonList(id));
            // No matching row gives null rather than an exception.
            if (list.isEmpty()) return null;
            return mapToBean(list.get(0));
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            // Only the message is logged; the original exception is kept as the cause of the
            // unchecked rethrow.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<IFontService> findAll() {
        String sql = "select " + LIST_QUERY_FIELDS + " " +
                "from tb_font tf left join tb_font_family tff on tf.f_family_id = tff.f_id where tff.f_id is not null";

        try {
            List<Map<String, Object>> list = this.jdbcExecute(sql, Collections.emptyList());
            return list.stream().map(this::mapToBean).collect(Collectors.toList());
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    @Override
    public IFontService mapToBean(Map<String, Object> map) {
        FontEntity font = JSON.parseObject(JSON.toJSONString(map), FontEntity.class );

        // Enum.valueOf needs the stored text to equal a constant name exactly; a different text
        // throws IllegalArgumentException and a null column throws NullPointerException, failing
        // the whole lookup or list.
        Constants.FONT_FILE_TYPE mFileType = Constants.FONT_FILE_TYPE.valueOf(font.getF_type());
        Constants.FONT_STYLE mFontStyle = Constants.FONT_STYLE.valueOf(font.getF_font_style());
        Constants.FONT_WEIGHT mFontWeight = Constants.FONT_WEIGHT.valueOf(font.getF_font_weight());
        // Rebuilt in the same family-dot-type form the lookup queries match on, so an id read here
        // can be passed back to findOne.
        String fontId = font.getF_family_name() + "." + font.getF_type();

        FontBean fontBean = new FontBean();
        fontBean.setId(fontId);
        fontBean.setFamily(font.getF_family_name());
        fontBean.setFileType(mFileType);
        fontBean.setStyle(mFontStyle);
        fontBean.setWeight(mFontWeight);
        // Rows from findAll carry no f_content column, so their beans have no content.
        fontBean.setContent(font.getF_content());
        // The version is the current time in milliseconds, so it changes on every load instead of
        // following the row.
        fontBean.setVersion(new Date().getTime()+"");
        // Only a stored value of 1 marks the default font; any other value means not default.
        fontBean.setDefaultFont(font.getF_is_default() == 1? true : false);
        fontBean.setBackendUnCommon(font.getF_backend_uncommon());
        fontBean.setForeendUnCommon(font.getF_foreend_uncommon());

        FontShell fontShell = new FontShell(fontBean);
        return fontShell;
    }

    @Override
    public Boolean exists(String id) {
        String sql = "select " + SINGLE_QUERY_FIELDS + "  " +
                "from tb_font tf left join tb_font_family tff on tf.f_family_id = tff.f_id where tff.f_name || '.' || tf.f_type  = ?" +
                " and tff.f_id is not null limit 1";
        try {
            if (isDerby) {
                sql = "select " + SINGLE_QUERY_FIELDS + "  " +
                        "from tb_font tf left join tb_font_family tff on tf.f_family_id = tff.f_id where tff.f_name || '.' || tf.f_type  = ?" +
                        " and tff.f_id is not null FETCH FIRST 1 ROWS ONLY";
            }
            List<Map<String, Object>> list = this.jdbcExecute(sql, Collections.singletonList(id));
            // True when the findOne query returns a row; unlike findOne, failures are not logged
            // but rethrown with a message prefix.
            return !list.isEmpty();
        } catch (Exception ex) {
            throw new RuntimeException("查询业务库失败：" + ex.getMessage(), ex);
        }
    }

}
