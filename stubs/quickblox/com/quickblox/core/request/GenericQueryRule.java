// Stand-in for QuickBlox's GenericQueryRule: one query parameter, such as order=desc date created_at.
package com.quickblox.core.request;

public class GenericQueryRule {
    private final String param;
    private final String value;

    public GenericQueryRule(String param, String value) {
        this.param = param;
        this.value = value;
    }

    public String getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }
}
