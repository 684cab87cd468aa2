/*
 * Keeps, per cursor unique key, the callbacks that receive each batch of row maps, in concurrent
 * collections so registration can overlap delivery.
 */
package com.zaldera.component.dbmybatis.incr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.springframework.stereotype.Service;

@Service
public class MapIncrUpdaterConsumerManager {

    private final Map<String, List<BiConsumer<IncrCursorItem, List<Map<String, Object>>>>> map = new ConcurrentHashMap<>();

    public void addConsumer(String uniqKey, BiConsumer<IncrCursorItem, List<Map<String, Object>>> consumer) {
        // putIfAbsent ensures a list exists before get, even under concurrent registration; a
        // consumer added twice runs twice per batch.
        map.putIfAbsent(uniqKey, new CopyOnWriteArrayList<>());
        map.get(uniqKey).add(consumer);
    }

    public void removeConsumer(String uniqKey, BiConsumer<IncrCursorItem, List<Map<String, Object>>> consumer) {
        // Leaves an empty list behind under an unknown key.
        map.putIfAbsent(uniqKey, new CopyOnWriteArrayList<>());
        map.get(uniqKey).remove(consumer);
    }

    public List<BiConsumer<IncrCursorItem, List<Map<String, Object>>>> getConsumerList(String uniqKey) {
        // Unknown keys get a fresh empty list that is not stored in the map.
        return map.getOrDefault(uniqKey, new ArrayList<>());
    }
}
