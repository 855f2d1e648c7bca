/*
 * Describes one configurable option: a key, a kind code from the KIND_ constants, a default, and a
 * current value that starts equal to the default. Optional extra data and a label default to null,
 * and the read-only and persistent markers default to false.
 */
package com.dorbefen.locationmanager.core;

public class OptionValue {
    public static final int KIND_BOOLEAN = 0;
    public static final int KIND_INT = 1;
    public static final int KIND_LONG = 2;
    public static final int KIND_FLOAT = 3;
    public static final int KIND_DOUBLE = 4;
    public static final int KIND_STRING = 5;
    public static final int KIND_6 = 6;

    public String key;
    public int type;
    public Object defaultValue;
    public Object extra;
    public Object value;
    public String label;
    /**
     * These boxed defaults stay false unless the seven-argument constructor receives non-null
     * values.
     */
    public Boolean readOnly = false;
    public Boolean persistent = false;

    public OptionValue(String key, int type, Object defaultValue) {
        this.label = null;
        this.update(key, type, defaultValue);
    }

    /**
     * Resets value to the new default, discarding any value set earlier.
     */
    public final void update(String key, int type, Object defaultValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public void setValue(Object value) { this.value = value; }
    public Object getValue() { return value; }

    /**
     * A null readOnly or persistent leaves the false default in place, and a null extra leaves
     * extra null.
     */
    public OptionValue(String key, int type, Object defaultValue, Object extra, String label, Boolean readOnly, Boolean persistent) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        this.label = label;
        if (readOnly != null) {
            this.readOnly = readOnly;
        }
        if (persistent != null) {
            this.persistent = persistent;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }
}
