// Stand-in for QuickBlox's QBUser: a chat service account. Users are equal when their ids are.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;
import java.io.Serializable;
import java.util.Objects;

public class QBUser implements Serializable {
    private Integer id;
    private String login;
    private String password;
    private String fullName;
    private String phone;
    private String customData;
    private StringifyArrayList<String> tags = new StringifyArrayList<>();

    public QBUser() {
    }

    public QBUser(Integer id) {
        this.id = id;
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QBUser && Objects.equals(id, ((QBUser) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
