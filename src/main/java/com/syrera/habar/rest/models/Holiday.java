/*
 * Serializable model of a holiday identified by a day number and a month number, with an optional
 * name; Gson maps the JSON fields muslim_day and muslim_month onto the Integer fields through
 * SerializedName. Instances order by month first and then by day, and the nested comparator
 * delegates to that same ordering, so lists sort the same way with either.
 */
package com.syrera.habar.rest.models;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

public class Holiday implements Serializable, Comparable<Holiday> {

    @SerializedName(value = "muslim_day")
    private Integer muslimDay;
    @SerializedName(value = "muslim_month")
    private Integer muslimMonth;

    private String name;

    public Holiday() {
    }

    public Holiday(Integer muslimDay, Integer muslimMonth) {
        this.muslimDay = muslimDay;
        this.muslimMonth = muslimMonth;
    }

    public Holiday(String name, Integer muslimDay, Integer muslimMonth) {
        this.name = name;
        this.muslimDay = muslimDay;
        this.muslimMonth = muslimMonth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMuslimDay() {
        return muslimDay;
    }

    public void setMuslimDay(Integer muslimDay) {
        this.muslimDay = muslimDay;
    }

    public Integer getMuslimMonth() {
        return muslimMonth;
    }

    public void setMuslimMonth(Integer muslimMonth) {
        this.muslimMonth = muslimMonth;
    }

    /**
     * Compares month and then day by auto-unboxing the Integer fields, so a null month or day on
     * either holiday throws NullPointerException; for example, month 3 day 10 against month 3 day
     * 12 returns -1.
     */
    @Override
    public int compareTo(@NonNull Holiday holiday) {
        if (muslimMonth > holiday.muslimMonth) {
            return 1;
        } else if (muslimMonth < holiday.muslimMonth) {
            return -1;
        } else if (muslimDay > holiday.muslimDay) {
            return 1;
        } else if (muslimDay < holiday.muslimDay) {
            return -1;
        } else {
            return 0;
        }
    }

    public static class HolidayComparator implements Comparator<Holiday> {

        @Override
        public int compare(Holiday holiday1, Holiday holiday2) {
            return holiday1.compareTo(holiday2);
        }

    }

}
