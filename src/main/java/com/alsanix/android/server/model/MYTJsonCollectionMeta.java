/*
 * Jackson fills totalPages from a page's total_pages field through the no-argument constructor; an
 * absent field leaves it 0.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Pagination of a collection's item pages: the "meta" object of each page.
 */
public class MYTJsonCollectionMeta {

    @JsonProperty("total_pages")
    private int totalPages;

    public MYTJsonCollectionMeta() {
    }

    public int getTotalPages() {
        return totalPages;
    }
}
