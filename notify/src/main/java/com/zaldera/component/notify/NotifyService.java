package com.zaldera.component.notify;

import java.util.Map;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * 通知服务
 *
 */
public interface NotifyService {
    /**
     * 把自己添加至服务管理器
     *
     * @see NotifyManagerService#addNotifyService(NotifyService...)
     */
    void addMeToManager();

    /**
     * 获取配置项
     *
     * @return NotifyItemProperties
     */
    NotifyItemProperties notifyItem();

    /**
     * 发送文本信息
     *
     * @param properties NotifyItemProperties
     * @param text       文本
     * @return 发送结果
     */
    String sendText(NotifyItemProperties properties, String text);

    /**
     * 发送文本信息
     *
     * @param bizId 所在项目的业务ID
     * @param text  文本
     * @return 发送结果
     */
    default String sendText(String bizId, String text) {
        // A null bizId, or one with no matching child, falls back to notifyItem().
        return sendText(filterNotifyItemByBizId(bizId), text);
    }

    /**
     * 发送文本信息
     *
     * @param text 文本
     * @return 发送结果
     */
    default String sendText(String text) {
        // Always uses the top-level item; children are ignored.
        return sendText(notifyItem(), text);
    }

    /**
     * 根据业务ID过滤需要发送的配置项
     *
     * @param bizId 所在项目的业务ID
     * @return NotifyItemProperties
     */
    default NotifyItemProperties filterNotifyItemByBizId(String bizId) {
        // Returns the top-level item when bizId is null, there are no children or no child
        // matches. Only direct children are searched. With several matches the first in HashMap
        // iteration order wins, and that order is unspecified.
        NotifyItemProperties notifyItemProperties = notifyItem();
        if (Objects.isNull(bizId) || Objects.isNull(notifyItemProperties)) {
            return notifyItemProperties;
        }

        Map<String, NotifyItemProperties> itemMap = notifyItemProperties.getItems();
        if (CollectionUtils.isEmpty(itemMap)) {
            return notifyItemProperties;
        }

        for (NotifyItemProperties itemProperties : itemMap.values()) {
            if (Objects.equals(itemProperties.getBizId(), bizId)) {
                return itemProperties;
            }
        }

        return notifyItemProperties;
    }
}
