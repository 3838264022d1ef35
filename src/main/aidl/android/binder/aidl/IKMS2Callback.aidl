package android.binder.aidl;

/** Events of one PIN entry, sent by the KMS2 service to the library. */
interface IKMS2Callback {
    int testCancel();
    void onGetDigit(byte keyValue);
    void onGetFunctionKey(byte keyValue);
}
