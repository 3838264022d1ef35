package android.binder.aidl;

import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.KeypadCallback;

/** The key management service "android.binder.kms2". Each call answers a status, 0 for success. */
interface IKMS2API {
    int init();
    int checkAllKey();
    int deleteAllKey();
    int checkKey(int keySet, int keyIndex);
    int deleteKey(int keySet, int keyIndex);
    int swapKey(int keySet1, int keyIndex1, int keySet2, int keyIndex2);
    int getKeyInfo(int keySet, int keyIndex, out byte[] info);
    int writeTR31Key(in byte[] block);
    int writeKeyBlock(in byte[] block);
    int dataEncrypt(in byte[] request, out byte[] result, out int[] offsets);
    int dataDecrypt(in byte[] request, out byte[] result, out int[] offsets);
    int generateMAC(in byte[] request, out byte[] result, out int[] offsets);
    int getPinFromVirtualPad(in byte[] request, out byte[] result, out int[] offsets);
    int exchangeBlock(int keySet, int keyIndex, out byte[] data, out int[] outLength);
    int unwrapBlock(in byte[] request, out byte[] response, out int[] outLength);
    int registerCallback(IKMS2Callback callback);
    int registerKeypadCallback(KeypadCallback callback);
    int getDispatchVersion();
}
