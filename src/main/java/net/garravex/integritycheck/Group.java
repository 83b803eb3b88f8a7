package net.garravex.integritycheck;

import java.io.Serializable;

/**
 * One group of the table: its name and its size.
 */
class Group implements Serializable {

    private final String mName;
    private final int mSize;

    Group(String name, int size) {
        mName = name;
        mSize = size;
    }

    String getName() {
        return mName;
    }

    int getSize() {
        return mSize;
    }
}
