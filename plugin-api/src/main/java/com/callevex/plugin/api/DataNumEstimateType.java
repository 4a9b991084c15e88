package com.callevex.plugin.api;

/**
 * 评估插件数据量的类型
 */
public enum DataNumEstimateType {
    /**
     * 无法评估，例如单条信息， or 满足精准查询条件的查询操作
     */
    CANNOT_ESTIMATE,
    /**
     * 对于一般的不带条件的查询或者 增删改插件， 例如update table set a=1， 此时它的数据量为 N/A， 可以评估为静止数据量
     * 评估方式由插件给出：即插件要 实现评估数据量的功能
     * 上游插件的结果 最终会作为下游输入，因此下游插件最终数据量一定有固定值。
     */
    STATIC_NUM,
    /**
     * 对于可能触发全表扫描的查询或者 增删改插件，又或者需要遍历预处理插件生成的参数，此时数据量不认为是静止的，
     * 一般不需要进行特殊评估
     */
    DYNAMIC_NUM
}
