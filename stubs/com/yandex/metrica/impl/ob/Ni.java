// Stand-in for the analytics library's preferences interface, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

public interface Ni {

    void commit();

    boolean getBoolean(String key, boolean defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    Ni remove(String key);

    Ni a(String key, String value);

    Ni a(String key, long value);

    Ni a(String key, int value);

    Ni a(String key, boolean value);

    // true when the key holds a value
    boolean a(String key);
}
