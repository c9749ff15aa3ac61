package com.garralin.vtile.resources.sql.jdbc;

/**
 * jdbc存储过程的参数值及其类型
 *
 */
public class ProcedureParamCell {
    //存储过程参数的输入类型
    static int _ProcedureParamTypeIn = 1;
    //存储过程参数的输出类型
    static int _ProcedureParamTypeOut = 2;
    //参数值
    private Object paramValue;
    //参数类型
    private int procedureParamType;

    /**
     *  初始化ProcedureParamCell
     * @param paramValue 参数值
     * @param procedureParamType 参数类型
     */
    public ProcedureParamCell(Object paramValue, int procedureParamType){
        // procedureParamType is compared against _ProcedureParamTypeIn (1). toString treats every
        // other value as out.
        this.paramValue = paramValue;
        this.procedureParamType = procedureParamType;
    }

    /**
     * 获取参数值
     */
    public Object getParamValue(){
        return paramValue;
    }

    /**
     * 获取参数类型
     */
    public int getProcedureParamType(){
        return procedureParamType;
    }

    @Override
    public String toString(){
        String type = "";
        if(procedureParamType == _ProcedureParamTypeIn){
            type = "in";
        } else{
            type = "out";
        }
        // A null paramValue is shown as "null".
        return "value:"+String.valueOf(paramValue)+" type:"+type;
    }
}
