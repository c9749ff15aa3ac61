package com.garralin.vtile.manager.abstractclass;

public interface IEventMessage<T> {
    enum EVENT_TYPE{
        register,//注册
        unRegister,//注销
        update,//更新
        start,//启动
        stop//暂停
    }
    void fire(String eventName, T bean);
}
