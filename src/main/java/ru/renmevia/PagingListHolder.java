/*
 * Holds a list of items with two id strings, lastId and firstId, that callers set and read around
 * each load. Items are appended or inserted at an index, and clear() empties the list and drops
 * both ids.
 */
package ru.renmevia;

import java.util.ArrayList;
import java.util.List;

public class PagingListHolder<T> {

    private List<T> list = new ArrayList<T>();

    private String lastId;

    private String firstId;

    public PagingListHolder() {

    }

    public PagingListHolder(List<T> list, String lastId, String firstId) {
        this.list = list;
        this.lastId = lastId;
        this.firstId = firstId;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public void addToList(List<T> items) {
        list.addAll(items);
    }

    /**
     * Inserts the items at index and shifts existing ones back; index must lie in 0..size, e.g. 0
     * puts a new page before the current items.
     */
    public void addToList(List<T> items, int index) {
        list.addAll(index, items);
    }

    public void clear() {
        list.clear();
        lastId = null;
        firstId = null;
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public String getFirstId() {
        return firstId;
    }

    public void setFirstId(String firstId) {
        this.firstId = firstId;
    }
}
