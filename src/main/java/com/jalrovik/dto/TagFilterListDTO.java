/*
 * Plain holder: tagFilterList stays null until setTagFilterList is called, and the getter returns
 * the stored list itself.
 */
package com.jalrovik.dto;

import com.jalrovik.entities.TagFilterEntity;

import java.util.List;

/**
 * The server's tag filter list.
 */
public class TagFilterListDTO {

    private List<TagFilterEntity> tagFilterList;

    public List<TagFilterEntity> getTagFilterList() {
        return tagFilterList;
    }

    public void setTagFilterList(List<TagFilterEntity> tagFilterList) {
        this.tagFilterList = tagFilterList;
    }
}
