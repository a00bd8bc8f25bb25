/*
 * Stand-in for the Firebase Realtime Database client's snapshot of a path: see FirebaseDatabase.
 * Reads and writes objects by their public fields, named by PropertyName where a field has one.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> type) {
        return fromTree(value, type);
    }

    private static <T> T fromTree(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + value + " to " + type.getName());
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : publicFields(type)) {
                // Unlike the real client, which leaves a field at its default when its key is
                // missing and converts between number types, this stub passes null for a missing
                // key, which field.set rejects for a primitive field, and throws in fromTree when
                // a stored number's class differs from the field's type, such as a Long read into
                // an int.
                field.set(object, fromTree(((Map<?, ?>) value).get(keyOf(field)), field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make a " + type.getName() + ": " + e);
        }
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> tree = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putIfPresent(tree, String.valueOf(entry.getKey()), toTree(entry.getValue()));
                }
            } else {
                for (Field field : publicFields(value.getClass())) {
                    putIfPresent(tree, keyOf(field), toTree(field.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Can't read " + value + ": " + e);
        }
        return tree.isEmpty() ? null : tree;
    }

    private static void putIfPresent(Map<String, Object> tree, String key, Object value) {
        if (value != null) {
            tree.put(key, value);
        }
    }

    private static List<Field> publicFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
        }
        return fields;
    }

    private static String keyOf(Field field) {
        PropertyName name = field.getAnnotation(PropertyName.class);
        return name == null ? field.getName() : name.value();
    }
}
