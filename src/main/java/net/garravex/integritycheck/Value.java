/*
 * Holds one mean, standard deviation and size. The mean and SD can be changed later, but the size
 * is fixed when the object is built. Marked Serializable.
 */
package net.garravex.integritycheck;

import java.io.Serializable;

class Value implements Serializable {

    private double mMean;
    private double mSd;
    private final int mSize;

    Value(double mean, double sd, int size) {
        mMean = mean;
        mSd = sd;
        mSize = size;
    }

    double getMean() {
        return mMean;
    }

    void setMean(double mean) {
        mMean = mean;
    }

    double getSd() {
        return mSd;
    }

    void setSd(double sd) {
        mSd = sd;
    }

    int getSize() {
        return mSize;
    }
}
