package android.binder.aidl;

/** Events of one PIN entry, with blind mode and the pad's raw messages. */
interface KeypadCallback {
    int testCancel();
    void onGetDigit(byte keyValue);
    void onGetFunctionKey(byte keyValue);
    void onGetBlindModeStatus(byte keyStatus);
    void transformBytes(in byte[] data);
}
