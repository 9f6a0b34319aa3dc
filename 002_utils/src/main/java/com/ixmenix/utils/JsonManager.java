package com.ixmenix.utils;

import java.util.List;
import java.util.Map;

/**
 * Json管理器</p>
 */
public interface JsonManager {

    /**
     * 把Object转为Json
     *
     * @param object
     *            Object对象
     * @return String
     */
    String toJsonString(Object object);

    /**
     * 把字符串转化为实体类
     *
     * @param json
     *            String 字符串
     * @param cls
     *            Class<T> 实体类类型
     * @return 由&lt;T&gt;来决定范型
     */
    <T> T toObject(String json, Class<T> cls);

    /**
     * 把字符串转化为实体List类
     *
     * @param json
     *            String 字符串
     * @param cls
     *            Class<T> 实体类类型
     * @return 由&lt;T&gt;来决定范型
     */
    <T> List<T> toList(String json, Class<T> cls);

    /**
     * 把字符串转化为实体Map类
     *
     * @param json
     *            String 字符串
     * @param cls
     *            Class<T> 实体类类型
     * @return 由&lt;T&gt;来决定范型
     */
    <T> Map<String, T> toMap(String json, Class<T> cls);

    /**
     * 从Json字符串中读取某个节点值。</p> 注意：如果需从实体类的某个子节点读值，可以在实体类中增加一个属性，然后用
     * JsonIgnore来忽略，这样就无需写一个子类了。
     *
     * @param json
     *            String
     * @param nodeName
     *            如果是要读取 { "root":{"code":"0"} }这个字符串，那么nodeName为：/root
     * @return 字符串
     */
    String readNode(String json, String nodeName);
}
