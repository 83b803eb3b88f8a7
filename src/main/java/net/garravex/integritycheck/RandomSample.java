/*
 * Groups the simulation inputs, so they can be passed to the sampler as one object. It keeps
 * references to the given arrays without copying them, so later changes to those arrays show
 * through.
 */
package net.garravex.integritycheck;

class RandomSample {

    private final int[] mSampleSizes;

    private final double[] mVariableMeans;

    private final double[] mVariableSDs;

    private final int mNumOfVariables;

    RandomSample(int[] sampleSizes, double[] variableMeans, double[] variableSDs, int numOfVariables) {
        mSampleSizes = sampleSizes;
        mVariableMeans = variableMeans;
        mVariableSDs = variableSDs;
        mNumOfVariables = numOfVariables;
    }

    int[] getSampleSizes() {
        return mSampleSizes;
    }

    double[] getVariableMeans() {
        return mVariableMeans;
    }

    double[] getVariableSDs() {
        return mVariableSDs;
    }

    int getNumOfVariables() {
        return mNumOfVariables;
    }
}
