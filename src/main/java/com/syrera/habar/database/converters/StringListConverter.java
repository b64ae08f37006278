package com.syrera.habar.database.converters;

import io.requery.Converter;
import io.requery.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores a list of strings as one comma-separated string, for example ["a1", "b2"] becomes
 * "a1,b2". The strings are attachment ids, which hold no commas.
 */
public class StringListConverter implements Converter<List<String>, String> {

    private static final String SEPARATOR = ",";

    @Override
    public Class<List<String>> getMappedType() {
        return (Class) List.class;
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public String convertToPersisted(List<String> value) {
        // A null list is stored as "", which reads back as an empty list.
        if (value == null) return "";

        StringBuilder persisted = new StringBuilder();
        for (String item : value) {
            if (persisted.length() > 0) persisted.append(SEPARATOR);
            persisted.append(item);
        }
        return persisted.toString();
    }

    @Override
    public List<String> convertToMapped(Class<? extends List<String>> type, String value) {
        if (value == null) return Collections.emptyList();

        List<String> items = new ArrayList<>();
        for (String str : value.split(SEPARATOR)) {
            // Blank pieces are skipped, so "" reads back as an empty list.
            if (!str.trim().isEmpty()) items.add(str.trim());
        }
        return items;
    }

    @Nullable
    @Override
    public Integer getPersistedSize() {
        return null;
    }
}
