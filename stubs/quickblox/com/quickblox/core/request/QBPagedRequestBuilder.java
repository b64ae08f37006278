// Stand-in for QuickBlox's QBPagedRequestBuilder: page, page size and rules of a user query.
package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.List;

public class QBPagedRequestBuilder {
    private int perPage = 10;
    private int page = 1;
    private List<GenericQueryRule> rules = new ArrayList<>();

    public QBPagedRequestBuilder() {
    }

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<GenericQueryRule> getRules() {
        return rules;
    }

    public void setRules(List<GenericQueryRule> rules) {
        this.rules = rules;
    }
}
