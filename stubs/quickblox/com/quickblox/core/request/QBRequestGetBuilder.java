// Stand-in for QuickBlox's QBRequestGetBuilder: limit, skip and descending sort of a list query.
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int limit = 100;
    private int skip;
    private String sortDesc;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void sortDesc(String field) {
        sortDesc = field;
    }

    /** The field sorted on in descending order, or null for ascending order. */
    public String getSortDesc() {
        return sortDesc;
    }
}
