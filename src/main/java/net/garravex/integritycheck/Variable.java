/*
 * Holds a named variable with one Value per group and a pooled Value for all groups together,
 * which is either computed from the group values or set directly.
 */
package net.garravex.integritycheck;

import java.io.Serializable;
import java.util.ArrayList;

class Variable implements Serializable {
    private String mName;
    private final ArrayList<Value> mValues;
    private Value mPopValue;

    Variable(String name) {
        mName = name;
        mValues = new ArrayList<>();
    }

    /**
     * Weights each mean by its size, and pools variances with n-1 weights. Example: (mean 10, sd
     * 2, n 5) and (mean 20, sd 4, n 5) give mean 150/10 = 15 and sd sqrt((4·4 + 4·16)/(10-2)) =
     * sqrt(10) ≈ 3.16. With an empty list, both divisions are 0/0 and yield NaN.
     */
    void setPopValue() {
        double mean = 0;
        double sd = 0;
        int size = 0;

        for (Value value : mValues) {
            mean += value.getMean() * value.getSize();
            sd += (value.getSize() - 1) * Math.pow(value.getSd(), 2);
            size += value.getSize();
        }

        mean /= size;
        sd = Math.sqrt(sd / (size - mValues.size()));
        mPopValue = new Value(mean, sd, size);
    }

    void setPopValue(Value value) {
        this.mPopValue = value;
    }

    Value getPopValue() {
        return this.mPopValue;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    ArrayList<Value> getValues() {
        return mValues;
    }
}
