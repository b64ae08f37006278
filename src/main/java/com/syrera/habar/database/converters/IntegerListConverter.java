/*
 * Converts a List<Integer> to a comma-joined string for a requery column and parses it back.
 * Writing a null list stores an empty string, which reads back as an empty list.
 */
package com.syrera.habar.database.converters;

import io.requery.Converter;
import io.requery.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntegerListConverter implements Converter<List<Integer>, String> {

    private static final String SEPARATOR = ",";

    @Override
    public Class<List<Integer>> getMappedType() {
        return (Class) List.class;
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public String convertToPersisted(List<Integer> value) {
        if (value == null) return "";

        StringBuilder persisted = new StringBuilder();
        int index = 0;
        int size = value.size();

        for (Integer id : value) {
            index++;
            persisted.append(id);
            // The separator goes only between items, so [1, 2, 3] becomes "1,2,3" with no trailing
            // comma.
            if (index < size) persisted.append(SEPARATOR);
        }

        return persisted.toString();
    }

    @Override
    public List<Integer> convertToMapped(Class<? extends List<Integer>> type, String value) {
        if (value == null) return Collections.emptyList();

        // Brackets are dropped first so that the List.toString form such as "[4, 5]" also parses,
        // to 4 and 5.
        final List<String> split = Arrays.asList(value.replace("[", "").replace("]", "").split(SEPARATOR));

        List<Integer> ids = new ArrayList<>();
        for (String str : split) {
            // Blank pieces are skipped, so "" gives an empty list; a non-numeric piece makes
            // Integer.valueOf throw NumberFormatException.
            if (!str.trim().isEmpty())
                ids.add(Integer.valueOf(str.trim()));
        }

        return ids;
    }

    @Nullable
    @Override
    public Integer getPersistedSize() {
        return null;
    }
}
