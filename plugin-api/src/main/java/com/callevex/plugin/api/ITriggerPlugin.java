package com.callevex.plugin.api;

/**
 * 触发器插件
 * 是在工作流中第一个插件，触发器的数据将会在各个插件中进行传递
 */
public interface ITriggerPlugin<T> extends IPlugin, IPluginLifeCycle {

    /**
     * 触发器开始拉取数据
     */
    void start(ITriggerObject object, Cast<T> cast);

    /**
     * 触发器停止拉取数据, 用户手动停止， 或者后续流程出错不再拉取
     * 不需要插件进行生命周期调整， 因此没有使用{@link IPluginLifeCycle#end()}
     */
    void stop();

    @Override
    default PluginType type() {
        return PluginType.TRIGGER;
    }


}
