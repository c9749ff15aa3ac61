package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.datatable.dao.IScroll;
import com.garralin.vtile.resources.dialect.IDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.resources.sql.IBatchDataScroll;
import com.garralin.vtile.resources.sql.IDML;
import com.garralin.vtile.resources.sql.IQuery;
import com.garralin.vtile.type.Type;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * jdbc的实现类
 *
 */
public class JDBCGenericDaoImpl implements IJDBCGenericDao{

    protected IDataSource dataSource;
    protected ISQLDialect dialect;

    public JDBCGenericDaoImpl(IDataSource dataSource) {
        this.dataSource = dataSource;
        // The dialect is chosen once from the data source type and cast to ISQLDialect, so a type
        // that maps to a non-SQL dialect fails here with a ClassCastException.
        dialect = (ISQLDialect) IDialect.getByType(dataSource.getDataSourceType());
    }


    /**
     * 创建基于sql的查询器
     * @param sql sql语句
     * @param args 将要输入的参数
     * @param types 将要输入的参数类型
     *   如果此参数为null的话，会根据方言自动推测参数对应的类型
     * @param firstResult 查询偏移
     * @param maxResults 查询个数
     * @param returnType 返回类型,具体要输出的字段名字及其类型
     * @param transformer sql转换器
     * @return 查询器
     */
    protected <T> IQuery<T, IJDBCTransformer<?>> createSQLQuery(String sql, Object[] args, Type[] types, Integer firstResult, Integer maxResults, Map<String, Type> returnType, IJDBCTransformer<T> transformer) throws DataAccessException{
        // Built through the overridable SQLQuery factory, so a subclass's query class gets the
        // same setup.
        IQuery<T, IJDBCTransformer<?>> query = SQLQuery(sql);
        query.setResultTransformer(transformer);
        query.addScalar(returnType);
        // Without args, neither input types nor parameters are set, so the statement runs with
        // nothing bound.
        if(args != null) {
            Type[] inTypes;
            if (types == null) {
                //自动推测传入的数据类型
                inTypes = guessType(args);
            } else {
                inTypes = types;
            }
            query.setInputTypes(inTypes);
            query.setParameters(args);
        }
        // Null paging values leave the query's -1 defaults, which mean no limit and no offset.
        query.setFirstResult(firstResult).setMaxResults(maxResults);
        return query;
    }

    /**
     * Infers one type per argument from its runtime object through the dialect. The result has the
     * same length and order as args.
     */
    private Type[] guessType(Object[] args) {
        Type[] types = new Type[args.length];
        int i = 0;
        for(Object arg : args) {
            Type type = dialect.getTypeByObject(arg);
            types[i] = type;
            i += 1;
        }
        return types;
    }


    private IDML createSQLUpdate(String sql, Type[] types, Integer batchSize){
        IDML update = SQLUpdate(sql);
        update.setInputTypes(types);
        if(batchSize != null) {
            update.setBatchSize(batchSize);
        }
        return update;
    }


    /**
     * 基于sql的查询，返回对象定义的实体List列表。(如果不需要分页，请设定firstResult,maxResults参数为-1即可)
     *
     * @param sql sql语句
     * @param objs 查询过程中条件数组
     * @param types 查询过程中条件类型数组
     * @param returnType 返回类型,具体要输出的字段名字及其类型
     * @param firstResult 分页第一页
     * @param maxResults  分页的每页大小
     * @param fetchSize 拉取数量
     * @param transformer sql转换器
     * @return 查询出的数据
     */
    @Override
    public <T> List<T> queryBySql(String sql, Object[] objs, Type[] types, Map<String, Type> returnType, Integer firstResult, Integer maxResults, Integer fetchSize, IJDBCTransformer<T> transformer) throws DataAccessException {

        IQuery<T, IJDBCTransformer<?>> query  = createSQLQuery(sql, objs, types, firstResult, maxResults, returnType, transformer);

        // A null fetch size keeps the query default, which JDBCQuery resolves to
        // IDAO.DEFAULT_FETCH_SIZE.
        if (fetchSize != null){
            query.setFetchSize(fetchSize);
        }
        List<T> result = query.list();
        return result;
    }

    /**
     * 基于sql的查询, 返回IScroll
     *
     * @param sql sql语句
     * @param objs 查询过程中条件数组
     * @param types 查询过程中条件类型数组
     * @param returnType 返回类型,具体要输出的字段名字及其类型
     * @param firstResult 分页第一页
     * @param maxResults  分页的每页大小
     * @param fetchSize 拉取数量
     * @param transformer sql转换器
     * @return 结果滚动器
     */
    @Override
    public <T> IScroll<T> scrollBySql(String sql, Object[] objs, Type[] types, Map<String, Type> returnType, Integer firstResult, Integer maxResults, Integer fetchSize, IJDBCTransformer<T> transformer) {
        IQuery<T, IJDBCTransformer<?>> query = createSQLQuery(sql, objs, types, firstResult, maxResults, returnType, transformer);
        // Null is passed straight through here; JDBCQuery then falls back to the default fetch
        // size.
        query.setFetchSize(fetchSize);
        return query.scroll();
    }

    /**
     * jdbc批量执行
     * @param sql sql语句
     * @param datas sql需要插入的数据的列表
     * @param types sql需要插入的数据的类型
     * @param batchSize 批次大小
     * @return 生成的主键列表
     */
    @Override
    public <PK> List<PK> doBatchExecuteSql(String sql, List<Object[]> datas, Type[] types, Integer batchSize) throws DataAccessException {
        // Batch rows have no type-guessing step, so explicit types are required.
        if(types == null) {
            throw new DataAccessException("types参数不能为空");
        }
        // Adapts the list to a batch scroll. size() reports the whole list, and batchUpdate uses
        // it to decide whether a final partial batch remains.
        IBatchDataScroll scroll = new IBatchDataScroll() {
            Iterator<Object[]> iterator = datas.iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object[] next() {
                return iterator.next();
            }

            @Override
            public int size() {
                return datas.size();
            }
        };
        return doBatchExecuteSql(sql, types, scroll, batchSize);
    }

    protected <PK> List<PK> doBatchExecuteSql(String sql, Type[] types, IBatchDataScroll scroll,
                                              Integer batchSize) throws DataAccessException {

        IDML update = createSQLUpdate(sql, types, batchSize);
        return update.batchUpdate(scroll);
    }


    /**
     * 执行sql(请小心使用，它可以执行任何sql语句，包括select语句)
     * @param sql   sql语句
     * @param datas 参数
     * @param inputTypes 参数类型,如果此参数为null的话，会根据方言自动推测参数对应的类型
     * @return 返回更新的id
     */
    @Override
    public <PK> List<PK> doExecuteSql(String sql, Object[] datas, Type[] inputTypes)
            throws DataAccessException {
        // Stays null when datas is null, so the update binds nothing.
        Type[] typeArr = null;
        if(datas != null){
            if(inputTypes == null){
                typeArr = guessType(datas);
            } else{
                // Explicit types must match the arguments one to one. Guessed types match by
                // construction.
                if(datas.length != inputTypes.length){
                    throw new DataAccessException("参数datas的长度必须和types的长度一致");
                }
                typeArr = inputTypes;
            }
        }
        IDML update = createSQLUpdate(sql, typeArr, null);
        return update.update(datas);
    }

    /**
     * 执行sql  支持insert、update、delete
     * @param sql   sql语句
     * @return 返回更新的id
     */
    @Override
    public <PK> List<PK> doExecuteSql(String sql) throws DataAccessException {
        return doExecuteSql(sql, null, null);
    }

    @Override
    public Long getCountBySql(String querySql, Object[] objs, Type[] types) {
        // 1.如果sql中有order前需要截取掉
        int orderByIndex = topLevelOrderByIndex(querySql);
        // Cuts from the last " ORDER BY " outside parentheses, in any letter case, because ordering does not change a
        // count. For example, "select a from t order by a" becomes "select a from t".
        if (orderByIndex!=-1) querySql = querySql.substring(0, orderByIndex);
        // 2.拼接可以查询总数目的新sql
        String sql = "select count(*) as count from (" + querySql + ") tmp_count_t";

        // 3.查询数目，并返回
        IQuery<Object, IJDBCTransformer<?>> query = createSQLQuery(sql, objs, types, -1, -1, null, IJDBCTransformer.ONEFILED);
        List<Object> rows = query.list();
        // Returns null when no row comes back. Otherwise the single column is cast to Long, so a
        // driver returning another numeric class throws ClassCastException.
        if(rows.isEmpty()){
            return null;
        } else{
            return (Long)rows.get(0);
        }
    }



    /**
     * Returns the index of the last " ORDER BY " that lies outside any parentheses, or -1.
     */
    private static int topLevelOrderByIndex(String sql) {
        String upper = sql.toUpperCase();
        int index = upper.lastIndexOf(" ORDER BY ");
        while (index != -1) {
            int depth = 0;
            for (int i = 0; i < index; i++) {
                char c = upper.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
            }
            if (depth == 0) return index;
            index = upper.lastIndexOf(" ORDER BY ", index - 1);
        }
        return -1;
    }

    /**
     * jdbc存储过程
     * @param procedureName  存储过程名
     * @param params 存储过程参数
     * @return 存储过程输出参数
     */
    @Override
    public Object[] excuteProcedure(String procedureName, ProcedureParamCell ... params) {

        return null;
    }



    /**
     * 创建基于sql的查询器， 对于子类需要重写
     * @param sql sql样式
     * @param <T> 类型
     * @return 查询器
     */
    protected <T> IQuery<T, IJDBCTransformer<?>> SQLQuery(String sql) {
        // The default query factory. Every query built by this DAO goes through it.
        return (IQuery) new JDBCQuery<T>(dataSource, dialect, sql);
    }


    /**
     * 产生更新器，对于子类需要重写
     * @param sql sql语句
     * @return 增删改器
     */
    protected IDML SQLUpdate(String sql){
        return new JDBCUpdate(dataSource, dialect, sql);
    }

    @Override
    public List<Map<String, Object>> queryBySql(String sql, Object[] objs) throws DataAccessException {
        // Returns map rows with no paging, guessed parameter types, the default fetch size and no
        // declared return types.
        return queryBySql(sql, objs, null, null, -1, -1, null, IJDBCTransformer.MAP);
    }

}
