/*
 * Runs insert, update and delete statements over JDBC, one at a time through update or in batches
 * through batchUpdate, and returns the keys the driver generates. Both request generated keys when
 * preparing the statement and bind rows with setValues against inputTypes. On failure, each rolls
 * back when auto-commit is off and then rethrows. insert returns the first key and batchInsert
 * returns the whole list.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.exception.UException;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.resources.sql.IBatchDataScroll;
import com.garralin.vtile.resources.sql.IDML;
import com.garralin.vtile.type.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * jdbc实现更新
 *
 *
 */
public class JDBCUpdate extends AbstractsJDBCCell<Void> implements IDML {
    //批次数目大小
    protected int batchSize = 40;

    public JDBCUpdate(IDataSource dataSource, ISQLDialect dialect, String sql) {
        super(dataSource, dialect, sql);
    }

    /**
     * With batchSize null the arguments themselves are logged; otherwise only the given size is
     * logged.
     */
    protected void printSQL(Object[] args, Integer batchSize){
        if(batchSize == null){
            this.logger.debug(this.sql);
            this.logger.debug("use parameters:" + StringUtils.join(args, ","));
        } else{
            this.logger.debug(this.sql);
            this.logger.debug("use parameters size " + batchSize);
        }
    }

    /**
     * 更新操作
     *
     * @param args 更新操作的参数
     * @return 生成的主键列表
     * @throws DataAccessException
     */
    @Override
    public <PK> List<PK> update(Object[] args) throws DataAccessException {
        try {
            return execute(con -> prepareUpdateStatement(con), ps -> {
                try {
                    List<PK> returnIds = new ArrayList<>();

                    // A null args runs the statement without binding anything, as the one-argument
                    // doExecuteSql does.
                    if(args != null) {
                        setValues(ps, args, inputTypes.toArray(new Type[inputTypes.size()]));
                    }
                    ps.execute();
                    ResultSet generatedKeys = ps.getGeneratedKeys();
                    // 获得自动增长的id
                    while (generatedKeys.next()) {
                        // Only the first column of each generated-key row is collected.
                        Object id = generatedKeys.getObject(1);
                        returnIds.add((PK)id);
                    }

                    return returnIds;
                }catch (Exception e1) {
                    // A rollback happens only when auto-commit is off; with auto-commit on,
                    // earlier work is already committed.
                    Boolean isAutoCommit = ps.getConnection().getAutoCommit();
                    if(!isAutoCommit) {
                        ps.getConnection().rollback();
                    }

                    e1.printStackTrace();
                    throw new RuntimeException(e1);
                }
            });

        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * 批量操作,请注意内部自己没有进行提交事务,请手动事务提交或者事物回滚
     * @param scroll 批量批次的数据流
     * @param <PK>   返回Id的类型
     * @return 返回列表
     */
    @Override
    public <PK> List<PK> batchUpdate(IBatchDataScroll scroll) throws DataAccessException {
        try {
            return execute(con -> prepareUpdateStatement(con), ps -> {
                try {
                    List<PK> returnIds = new ArrayList<>();
                    int index = 0;
                    while (scroll.hasNext()) {
                        Object[] args = scroll.next();
                        setValues(ps, args, inputTypes.toArray(new Type[inputTypes.size()]));
                        ps.addBatch();
                        // With batchSize 40 and 100 rows, batches run after rows 40 and 80, and
                        // the remaining 20 run after the loop.
                        if ((index + 1) % batchSize == 0) {
                            ps.executeBatch();
                            ResultSet generatedKeys = ps.getGeneratedKeys();
                            // 获得自动增长的id
                            while (generatedKeys.next()) {
                                Object id = generatedKeys.getObject(1);
                                returnIds.add((PK)id);
                            }

                        }
                        index += 1;
                    }
                    // The remainder check uses scroll.size(), so it depends on size() equalling
                    // the number of rows that hasNext yields.
                    if (scroll.size() % batchSize != 0) {
                        ps.executeBatch();
                        ResultSet generatedKeys = ps.getGeneratedKeys();
                        // 获得自动增长的id
                        while (generatedKeys.next()) {
                            Object id = generatedKeys.getObject(1);
                            returnIds.add((PK)id);
                        }
                    }

                    return returnIds;
                }catch (Exception e1) {
                    Boolean isAutoCommit = ps.getConnection().getAutoCommit();
                    if(!isAutoCommit) {
                        ps.getConnection().rollback();
                    }

                    UException.printStackTrace(e1);
                    throw new SQLException(e1);
                }
            });

        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public IDML setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }


    protected final PreparedStatement prepareUpdateStatement(Connection connection) throws SQLException{
        // RETURN_GENERATED_KEYS is needed for getGeneratedKeys to return the new ids.
        PreparedStatement preparedStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        //连接不支持事务时开启自动提交
        if(connection.getTransactionIsolation() == Connection.TRANSACTION_NONE) {
            connection.setAutoCommit(true);
        }
        return preparedStatement;
    }

    public <PK> PK insert(Object[] args) throws DataAccessException {
        List<PK> update = update(args);
        // If the statement generates no key, get(0) throws IndexOutOfBoundsException.
        return update.get(0);
    }

    public <PK> List<PK> batchInsert(IBatchDataScroll scroll) throws DataAccessException {
        return batchUpdate(scroll);
    }
}
