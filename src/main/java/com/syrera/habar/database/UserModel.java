/*
 * Declares the user record for requery, keyed by an int id, with string columns for profile,
 * credential and update fields; it is observable for data binding and parcelable.
 */
package com.syrera.habar.database;

import android.databinding.Observable;
import android.os.Parcelable;

import io.requery.Entity;
import io.requery.Key;
import io.requery.Persistable;

@Entity
public interface UserModel extends Observable, Parcelable, Persistable {
    @Key
    int getId();

    String getTag();

    String getLogin();

    String getPassword();

    String getFullName();

    String getAvatarUrl();

    String getPhone();

    String getThumbnailUrl();

    String getLastUserUpdate();
}
