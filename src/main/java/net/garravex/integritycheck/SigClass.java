/*
 * Holds one message string, which is null until it is set.
 */
package net.garravex.integritycheck;

class SigClass {

    private String mSigMsg;

    String getSigMsg() {
        return mSigMsg;
    }

    void setSigMsg(String sigMsg) {
        mSigMsg = sigMsg;
    }
}
