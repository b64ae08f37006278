package com.syrera.habar.database;

import android.databinding.Observable;
import android.os.Parcelable;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.Persistable;

import java.io.Serializable;
import java.util.Date;

@Entity
public interface MuteModel extends Observable, Persistable, Serializable, Parcelable {
    @Key
    @Generated
    int getId();

    String getUserId();

    String getChatId();

    Date getStartTime();

    Date getEndTime();
}
