/*
 * Persists a contact as a requery entity keyed by phone number, and makes it Parcelable,
 * Serializable and observable for data binding. Equality and hashing use only phone, so two
 * instances with the same number count as one in sets and maps whatever their other fields hold.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;
import android.os.Parcelable;
import android.text.TextUtils;

import io.requery.Entity;
import io.requery.Key;
import io.requery.Persistable;

import java.io.Serializable;
import java.util.ArrayList;

@Entity
public abstract class AbstractContact extends BaseObservable implements Parcelable, Persistable,
        Serializable {

    @Key
    String phone;

    boolean habarUser;

    String fName;

    String lName;

    String email;

    String avatarUrl;

    String thumbnailUrl;

    int qbUserId;

    String tag;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AbstractContact)) {
            return false;
        }

        return ((AbstractContact) other).phone.equals(this.phone);
    }

    @Override
    public int hashCode() {
        return this.phone.hashCode();
    }

    /**
     * Joins the non-empty first and last names with one space: "Ann" and null give "Ann", and two
     * empty names give an empty string.
     */
    @Override
    public String toString() {
        ArrayList<String> parts = new ArrayList<>();

        if (!TextUtils.isEmpty(fName)) {
            parts.add(fName);
        }
        if (!TextUtils.isEmpty(lName)) {
            parts.add(lName);
        }

        return TextUtils.join(" ", parts);
    }
}
