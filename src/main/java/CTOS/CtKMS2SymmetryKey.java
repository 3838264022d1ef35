/*
 * Builds the byte frames that drive a key-management service for symmetric-key work: data
 * encryption and decryption, MAC generation, and PIN entry from a hardware keyboard, an on-screen
 * PIN pad or a swipe PIN pad. The setters store the operation parameters, and each public
 * operation turns them into a frame and sends it through the inherited transceive or a direct
 * service call. The reply goes to a subclass hook for decoding. PIN-entry methods share a
 * process-wide busy flag through CtKMS2Key. They wait for it, set it, and call signalReady once
 * the exchange ends, whether it succeeded or failed.
 */
package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2Callback;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the option bytes that callers pass to the setters, plus the abstract key type that turns
 * them into device frames.
 */
public class CtKMS2SymmetryKey {

    /**
     * Same value as DATA_CIPHER_METHOD_ECB; both deprecated constants mirror the
     * DATA_CIPHER_METHOD_* pair.
     */
    @Deprecated
    public static final byte DATA_ENCRYPT_METHOD_ECB = 0x00;
    @Deprecated
    public static final byte DATA_ENCRYPT_METHOD_CBC = 0x01;
    public static final byte DATA_CIPHER_METHOD_ECB = 0x00;
    public static final byte DATA_CIPHER_METHOD_CBC = 0x01;
    /**
     * MAC method codes. The three X9_19 start, update and final values name the stages of a MAC
     * computed over several calls.
     */
    public static final byte MAC_METHOD_CBC = 0x00;
    public static final byte MAC_METHOD_X9_19 = 0x01;
    public static final byte MAC_METHOD_X9_19_START = 0x02;
    public static final byte MAC_METHOD_X9_19_UPDATE = 0x03;
    public static final byte MAC_METHOD_X9_19_FINAL = 0x04;
    public static final byte MAC_METHOD_CMAC = 0x05;
    /**
     * PIN block format codes, sent as one byte in each PIN frame. The values are 0, 1, 2 and 4, so
     * the byte for ISO 3 is 4.
     */
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0x00;
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 0x01;
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_1 = 0x02;
    public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_3 = 0x04;
    public static final byte PIN_CIPHER_METHOD_ECB = 0x00;
    public static final byte PIN_CIPHER_METHOD_CBC = 0x01;
    /**
     * Goes into the pin control block through the five-argument setPinControl.
     */
    public static final byte PIN_CLEAR_METHOD_ONE_PIN = 0x00;
    public static final byte PIN_CLEAR_METHOD_ALL_PIN = 0x01;
    /**
     * Sent as the last byte of the pin control block.
     */
    public static final byte PIN_TAP_BEHAVIOR_TOUCH = 0x00;
    public static final byte PIN_TAP_BEHAVIOR_RELEASE = 0x01;

    /**
     * Shared by every instance, and used only by the no-argument startVirtualPin. It lets the
     * calling thread wait until the UI thread has attached the PIN layout.
     */
    private static Object lock = new Object();

    /**
     * Inner (non-static) class, so each instance needs an enclosing CtKMS2SymmetryKey. Subclasses
     * supply the format-specific builders and parsers. This class lays out the frames and picks
     * the path from CtKMS2Object.dispatchVersion and mode.
     */
    abstract class AbstractSymmetryKey extends CtKMS2Key {

        /**
         * Selects the frame variant. Every frame builder accepts only 1 to 4 and throws JAR_ERROR
         * for anything else, including this default of 0. Mode 4 also forces the frame path
         * regardless of dispatchVersion, and mode 3 swaps the KSN for a scramble flag.
         */
        protected int mode = 0;
        private byte cipherMethod = DATA_CIPHER_METHOD_ECB;
        /**
         * Starts empty, so buildHeader writes a zero ICV length and no ICV bytes until setICV is
         * called.
         */
        private byte[] icv = new byte[0];
        private byte pinBlockType = PIN_BLOCKTYPE_ANSI_X9_8_ISO_0;
        private byte pinMaxLength = 0;
        private byte pinMinLength = 0;
        private byte nullPinFlag = 0;
        private byte clearPinMethod = PIN_CLEAR_METHOD_ONE_PIN;
        private byte tapBehavior = PIN_TAP_BEHAVIOR_TOUCH;
        /**
         * Sent as a four-byte field in every PIN frame, together with firstKeyEntryTimeout.
         */
        private int timeout = 0;
        private int firstKeyEntryTimeout = 0;
        /**
         * Only sent inside the six-byte pin control block.
         */
        private int nonOperationTimeout = 0;
        protected int retryCount = 0;
        /**
         * Read only in mode 3 of executeOperation, where it becomes a four-byte 1 or 0 in place of
         * the KSN block.
         */
        protected boolean scrambleFlag = false;

        /**
         * Used only on the service-call path of dataEncrypt, dataDecrypt and generateMAC, which
         * runs when dispatchVersion is below 2 and mode is not 4.
         */
        protected abstract byte[] buildCipherCommand(byte cipherMethod, byte[] icv);
        /**
         * Used only by the older virtual PIN path, where dispatchVersion is below 10 and mode is
         * not 4.
         */
        protected abstract byte[] buildPinCommand(byte cipherMethod, byte blockType, byte pinMaxLength, byte pinMinLength, byte nullPIN, int timeout, int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects);
        /**
         * Receives the raw service output plus the offsets array that the service call filled in.
         * It produces outputData for the service-call paths.
         */
        protected abstract byte[] parseResult(byte[] bytes, int[] offsets);
        /**
         * The operation byte is 1 for encrypt, 2 for decrypt and 3 for MAC. It serves the
         * dispatchVersion 2 to 9 path in executeOperation and the putMultipleCMDintoBuff_* batch
         * methods.
         */
        protected abstract byte[] buildOperationCommand(byte operation, byte cipherMethod, byte[] icv);
        /**
         * Decodes replies to buildOperationCommand frames, both in executeOperation and in
         * handleReply.
         */
        protected abstract byte[] decodeResult(byte[] bytes);
        /**
         * Its bytes follow the command in each frame-based operation and PIN request.
         */
        protected abstract byte[] getPanBlock();
        protected abstract byte[] getKsnBlock();
        /**
         * Decodes replies to frames that start with buildHeader. finishKeyboardResult does the
         * same for every transceived PIN reply.
         */
        protected abstract byte[] finishResult(byte[] bytes);
        protected abstract byte[] finishKeyboardResult(byte[] bytes);

        /**
         * Lays out the common prefix for frame-based operations: command code, key set, key index,
         * then the length-prefixed input data, cipher method and length-prefixed ICV. The
         * allocation is 11 + data + ICV bytes. For a 16-byte input and an 8-byte ICV that is 35
         * bytes.
         */
        private byte[] buildHeader(int mode) throws CtKMS2Exception {
            int commandCode;
            ByteBuffer buffer = ByteBuffer.allocate(2 + 2 + 2 + 2 + inputData.length + 1 + 2 + icv.length);
            // Modes 1 to 4 map to command codes 0x18 to 0x1b.
            switch (mode) {
                case 1:
                    commandCode = 0x18;
                    break;
                case 2:
                    commandCode = 0x19;
                    break;
                case 3:
                    commandCode = 0x1a;
                    break;
                case 4:
                    commandCode = 0x1b;
                    break;
                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }
            // The allocation counts two bytes for each intToBytes2 field, so every length and id
            // here must fit that width.
            buffer.put(intToBytes2(commandCode));
            buffer.put(intToBytes2(keySet));
            buffer.put(intToBytes2(keyIndex));
            buffer.put(intToBytes2(inputData.length));
            buffer.put(inputData);
            buffer.put(cipherMethod);
            buffer.put(intToBytes2(icv.length));
            buffer.put(icv);
            return buffer.array();
        }

        /**
         * The allocation equals the written size only when keyValues has 16 entries and keyRects
         * has 16 rows of 4. Then 11 + 16 + 16*4*2 + 9 + data gives 164 + data bytes, matching 13
         * header bytes, 144 key bytes and 7 trailing bytes. A keyRects with no rows throws on
         * keyRects[0], and fewer than 16 keys throws inside the loop.
         */
        private byte[] buildVirtualPinCommand(int mode, byte[] keyValues, int[][] keyRects) throws CtKMS2Exception {
            int commandCode;
            int size = 11 + keyValues.length + keyRects.length * keyRects[0].length * 2 + 9 + inputData.length;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Modes 1 to 4 map to command codes 0xff03 to 0xff06.
            switch (mode) {
                case 1:
                    commandCode = 0xff03;
                    break;
                case 2:
                    commandCode = 0xff04;
                    break;
                case 3:
                    commandCode = 0xff05;
                    break;
                case 4:
                    commandCode = 0xff06;
                    break;
                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }
            buffer.put(intToBytes2(commandCode));
            buffer.put(pinMaxLength);
            buffer.put(pinMinLength);
            buffer.put(intToBytes4(timeout));
            buffer.put(intToBytes4(firstKeyEntryTimeout));
            buffer.put(nullPinFlag);
            // 16 keys, each with 4 rectangle coordinates
            for (int i = 0; i < 16; i++) {
                // Each key adds one value byte and four two-byte coordinates, which is 9 bytes per
                // key.
                buffer.put(keyValues[i]);
                for (int j = 0; j < 4; j++) {
                    buffer.put(intToBytes2(keyRects[i][j]));
                }
            }
            // After the key table come the key reference, the PIN block format and the
            // length-prefixed PAN or input data.
            buffer.put(intToBytes2(keySet));
            buffer.put(intToBytes2(keyIndex));
            buffer.put(pinBlockType);
            buffer.put(intToBytes2(inputData.length));
            buffer.put(inputData);
            return buffer.array();
        }

        /**
         * Same PIN fields as the virtual pad frame but with no key table. The size is 20 + data
         * bytes, so a 16-byte PAN gives 36 bytes. Modes 1 to 4 map to command codes 0xff07 to
         * 0xff0a.
         */
        private byte[] buildKeyboardCommand(int mode) throws CtKMS2Exception {
            int commandCode;
            int size = 2 + 1 + 1 + 4 + 4 + 1 + 2 + 2 + 1 + 2 + inputData.length;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            switch (mode) {
                case 1:
                    commandCode = 0xff07;
                    break;
                case 2:
                    commandCode = 0xff08;
                    break;
                case 3:
                    commandCode = 0xff09;
                    break;
                case 4:
                    commandCode = 0xff0a;
                    break;
                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }
            buffer.put(intToBytes2(commandCode));
            buffer.put(pinMaxLength);
            buffer.put(pinMinLength);
            buffer.put(intToBytes4(timeout));
            buffer.put(intToBytes4(firstKeyEntryTimeout));
            buffer.put(nullPinFlag);
            buffer.put(intToBytes2(keySet));
            buffer.put(intToBytes2(keyIndex));
            buffer.put(pinBlockType);
            buffer.put(intToBytes2(inputData.length));
            buffer.put(inputData);
            return buffer.array();
        }

        /**
         * Frame for the swipe PIN pad. The thirteen two-byte terms in the size are the eleven
         * swipe geometry and timing fields plus key set and key index. The total is 42 + data
         * bytes. Modes 1 to 4 map to command codes 0xff0C to 0xff0F.
         */
        private byte[] buildSwipeCommand(int mode, int swipeMode, int triggerX, int triggerY, int screenWidth,
                                         int screenHeight, int initialX, int keyWidth, int keyHeight, int clickWait,  int clickDelay, int doubleClickTime) throws CtKMS2Exception {
            int commandCode;
            int size = 2 + 1 + 1 + 4 + 4 + 1 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 1 + 2 + inputData.length;
            ByteBuffer buffer = ByteBuffer.allocate(size);

            switch (mode) {
                case 1:
                    commandCode = 0xff0C;
                    break;
                case 2:
                    commandCode = 0xff0D;
                    break;
                case 3:
                    commandCode = 0xff0E;
                    break;
                case 4:
                    commandCode = 0xff0F;
                    break;
                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }

            buffer.put(intToBytes2(commandCode));

            buffer.put(pinMaxLength);
            buffer.put(pinMinLength);

            buffer.put(intToBytes4(timeout));

            buffer.put(intToBytes4(firstKeyEntryTimeout));

            buffer.put(nullPinFlag);
            // The geometry and timing fields go out in parameter order, each as two bytes, so the
            // callee's field order must match.
            buffer.put(intToBytes2(swipeMode));
            buffer.put(intToBytes2(triggerX));
            buffer.put(intToBytes2(triggerY));
            buffer.put(intToBytes2(screenWidth));
            buffer.put(intToBytes2(screenHeight));
            buffer.put(intToBytes2(initialX));
            buffer.put(intToBytes2(keyWidth));
            buffer.put(intToBytes2(keyHeight));
            buffer.put(intToBytes2(clickWait));
            buffer.put(intToBytes2(clickDelay));
            buffer.put(intToBytes2(doubleClickTime));


            buffer.put(intToBytes2(keySet));
            buffer.put(intToBytes2(keyIndex));

            buffer.put(pinBlockType);

            buffer.put(intToBytes2(inputData.length));
            buffer.put(inputData);

            return buffer.array();
        }

        public final void setCipherMethod(byte cipherMethod) {
            this.cipherMethod = cipherMethod;
        }

        @Deprecated
        public final void setICV(byte[] icv, int offset, int length) {
            // Copies only the given range. Arrays.copyOfRange pads with zeros when offset + length
            // runs past the array end, and throws when offset is out of range.
            this.icv = Arrays.copyOfRange(icv, offset, offset + length);
        }

        /**
         * Keeps the given array reference, which buildHeader and the subclass builders read when
         * the command is built.
         */
        public final void setICV(byte[] icv) {
            this.icv = icv;
        }

        @Deprecated
        public final void setCallback(IKMS2Callback.Stub callback) {
            // Any failure while registering is only printed, so the caller is not told that no
            // callback was set.
            try {
                super.registerCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void setCallback(CtKMS2Callback callback) {
            super.registerLegacyCallback(callback);
        }

        /**
         * The PAN shares inputData with the data operations. Setting it replaces any data to be
         * encrypted or decrypted, and the other way round.
         */
        public final void setPAN(byte[] pan) {
            this.inputData = pan;
        }

        @Deprecated
        public final void setPinInfo(byte blocktype, byte pinMaxLength, byte pinMinLength, byte pinLength) {
            this.pinBlockType = blocktype;
            this.pinMaxLength = pinMaxLength;
            this.pinMinLength = pinMinLength;
        }

        /**
         * Sets the three fields that every PIN frame carries: PIN block format, maximum length and
         * minimum length.
         */
        public final void setPinInfo(byte blocktype, byte pinMaxLength, byte pinMinLength) {
            this.pinBlockType = blocktype;
            this.pinMaxLength = pinMaxLength;
            this.pinMinLength = pinMinLength;
        }

        /**
         * The overloads differ only in how many fields they touch. This one leaves
         * nonOperationTimeout and clearPinMethod as they were.
         */
        public final void setPinControl(byte nullPIN, int timeout, int firstKeyEntryTimeout) {
            this.nullPinFlag = nullPIN;
            this.timeout = timeout;
            this.firstKeyEntryTimeout = firstKeyEntryTimeout;
        }

        public final void setPinControl(byte nullPIN, int timeout, int firstKeyEntryTimeout, int nonOperationTimeout) {
            this.nullPinFlag = nullPIN;
            this.timeout = timeout;
            this.firstKeyEntryTimeout = firstKeyEntryTimeout;
            this.nonOperationTimeout = nonOperationTimeout;
        }

        public final void setPinControl(byte nullPIN, byte clearPIN, int timeout, int firstKeyEntryTimeout, int nonOperationTimeout) {
            this.nullPinFlag = nullPIN;
            this.clearPinMethod = clearPIN;
            this.timeout = timeout;
            this.firstKeyEntryTimeout = firstKeyEntryTimeout;
            this.nonOperationTimeout = nonOperationTimeout;
        }

        public final void setTapbehavior(byte tapBehavior) {
            this.tapBehavior = tapBehavior;
        }

        /**
         * Six bytes, four for nonOperationTimeout and one each for clear method and tap behavior.
         * Every transceived PIN request ends with this block, followed by the KSN on the
         * non-legacy virtual pad path.
         */
        private byte[] buildPinControlBlock() {
            ByteBuffer buffer = ByteBuffer.allocate(4 + 1 + 1);
            buffer.put(intToBytes4(nonOperationTimeout));
            buffer.put(clearPinMethod);
            buffer.put(tapBehavior);
            return buffer.array();
        }

        /**
         * The byte parameter is the operation (1 encrypt, 2 decrypt, 3 MAC) and shadows the field,
         * while this.mode picks the command code and frame shape. Callers reach this method only
         * when dispatchVersion is at least 2 or mode is 4.
         */
        private final byte[] executeOperation(byte mode) throws CtKMS2Exception {
            // This branch covers dispatchVersion 2 to 9 outside mode 4. It sends the subclass
            // operation frame and expects 16 reply bytes beyond the input length.
            if (CtKMS2Object.dispatchVersion < 10 && this.mode != 4) {
                byte[] requestBuffer = buildOperationCommand(mode, cipherMethod, icv);
                byte[] resultBuffer = super.transceive(requestBuffer, 12 + 2 + 2 + inputData.length);
                outputData = decodeResult(resultBuffer);
                return outputData;
            }

            // buildHeader throws for modes outside 1 to 4 before anything is sent.
            byte[] header = buildHeader(this.mode);
            byte[] pan = getPanBlock();
            byte[] ksn = getKsnBlock();
            ByteBuffer buffer;
            byte[] resultBuffer;

            // Every mode except 3 ends the frame with the KSN block. Mode 3 uses a four-byte
            // scramble flag instead.
            if(this.mode != 3){
                buffer = ByteBuffer.allocate(header.length + pan.length + 1 + ksn.length);
                buffer.put(header);
                buffer.put(pan);
                buffer.put(mode);
                buffer.put(ksn);
            }
            else{
                buffer = ByteBuffer.allocate(header.length + pan.length + 1 + 4);
                buffer.put(header);
                buffer.put(pan);
                buffer.put(mode);
                buffer.put(scrambleFlag?intToBytes4(1):intToBytes4(0));
            }

            // The expected reply length is 16 + max(data length, 16). An 8-byte input expects 32
            // bytes and a 24-byte input expects 40.
            if(inputData.length > 16)
                resultBuffer = super.transceive(buffer.array(), 12 + 2 + 2 + inputData.length);
            else
                resultBuffer = super.transceive(buffer.array(), 12 + 2 + 2 + 16);

            outputData = finishResult(resultBuffer);
            return outputData;
        }

        /**
         * Three paths. At dispatchVersion 2 or above, or in mode 4, executeOperation handles the
         * request. Otherwise the service is called directly with the subclass cipher command.
         */
        public final byte[] dataEncrypt() throws CtKMS2Exception {
            int result;
            byte[] requestBuffer, resultBuffer;
            int[] offsets = new int[2];

            if (CtKMS2Object.dispatchVersion >= 2 || mode == 4) {
                return executeOperation((byte) 1);
            }
            requestBuffer = this.buildCipherCommand(cipherMethod, icv);
            // Room for 20 bytes beyond the input. The service reports where the result lies
            // through the two offsets.
            resultBuffer = new byte[20 + inputData.length];
            try {
                // A SecurityException becomes PERMISSION_DENIED. Any other exception is logged and
                // becomes GETIKMS2API_FAIL. A nonzero return is thrown as its own error code.
                result = super.getKMS2API().dataEncrypt(requestBuffer, resultBuffer, offsets);
            } catch (SecurityException e) {
                throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
            } catch (Exception e) {
                CtKMS2Log.e("CtKMS2SymmetryKey", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (result != 0) {
                throw new CtKMS2Exception(result);
            }
            outputData = this.parseResult(resultBuffer, offsets);
            return outputData;
        }

        public final byte[] dataDecrypt() throws CtKMS2Exception {
            int result;
            byte[] requestBuffer, resultBuffer;
            int[] offsets = new int[2];

            // Follows the same three-way dispatch as dataEncrypt, with operation byte 2 on the
            // frame paths.
            if (CtKMS2Object.dispatchVersion >= 2 || mode == 4) {
                return executeOperation((byte) 2);
            }
            // Uses the same builder as encryption; only the service method differs.
            requestBuffer = this.buildCipherCommand(cipherMethod, icv);
            resultBuffer = new byte[20 + inputData.length];
            try {
                result = super.getKMS2API().dataDecrypt(requestBuffer, resultBuffer, offsets);
            } catch (SecurityException e) {
                throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
            } catch (Exception e) {
                CtKMS2Log.e("CtKMS2SymmetryKey", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (result != 0) {
                throw new CtKMS2Exception(result);
            }
            outputData = this.parseResult(resultBuffer, offsets);
            return outputData;
        }

        /**
         * Follows the same dispatch as dataEncrypt with operation byte 3. On the service path the
         * output buffer has a fixed size regardless of input length.
         */
        public final byte[] generateMAC() throws CtKMS2Exception {
            int result;
            byte[] requestBuffer, resultBuffer;
            int[] offsets = new int[2];

            if (CtKMS2Object.dispatchVersion >= 2 || mode == 4) {
                return executeOperation((byte) 3);
            }
            requestBuffer = this.buildCipherCommand(cipherMethod, icv);
            // 36 bytes, fixed because the MAC output does not grow with the data.
            resultBuffer = new byte[16 + 16 + 4];
            try {
                result = super.getKMS2API().generateMAC(requestBuffer, resultBuffer, offsets);
            } catch (SecurityException e) {
                throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
            } catch (Exception e) {
                CtKMS2Log.e("CtKMS2SymmetryKey", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
            if (result != 0) {
                throw new CtKMS2Exception(result);
            }
            outputData = this.parseResult(resultBuffer, offsets);
            return outputData;
        }

        /**
         * Sends a hardware keyboard PIN request. The frame is the keyboard command, the PAN block,
         * a two-byte zero and the pin control block, and 36 reply bytes are expected.
         */
        public final byte[] getPinFromKbd() throws CtKMS2Exception {
            // The keyboard check runs before the busy flag is taken, so this failure clears the
            // flag without having waited for it.
            if (keyboardEnabled == false) {
                CtKMS2Key.setBusy(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use KeyBoard");
            }
            // Waits for any other PIN entry to finish, then claims the busy flag for this one.
            CtKMS2Key.waitWhileBusy();
            CtKMS2Key.setBusy(true);
            String errorMessage = "";
            byte[] resultBuffer = new byte[0];
            int error = 0;
            byte[] requestBuffer = buildKeyboardCommand(mode);
            byte[] pan = getPanBlock();
            byte[] pinControl = buildPinControlBlock();
            ByteBuffer bb = ByteBuffer.allocate(requestBuffer.length + pan.length + 2 + pinControl.length);
            bb.put(requestBuffer);
            bb.put(pan);
            bb.put(intToBytes2(0));
            bb.put(pinControl);
            // A failed exchange is stored instead of thrown, so signalReady runs before the error
            // reaches the caller.
            try {
                resultBuffer = super.transceive(bb.array(), 12 + 2 + 2 + 16 + 4);
            } catch (CtKMS2Exception e) {
                error = e.getErrorCode();
                errorMessage = e.getMessage();
            }
            CtKMS2Key.signalReady();
            if (error != 0) {
                throw new CtKMS2Exception(error, errorMessage);
            }
            outputData = finishKeyboardResult(resultBuffer);
            return outputData;
        }

        /**
         * Runs the PIN exchange for an on-screen pad. This overload does not take the busy flag;
         * the wrapper overloads wait for it and set it before calling here. It refuses devices
         * that have a hardware keyboard.
         */
        public final byte[] startVirtualPin(CtKMS2VirtualPINPad virtualPIN) throws CtKMS2Exception {
            if (keyboardEnabled) {
                CtKMS2Key.setBusy(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use Virtual PINPad");
            }

            // One named device model gets a frame with four extra two-byte fields between the PAN
            // and the pin control block.
            if (CtKMS2Object.deviceName.equals("1000TR") ) {
                byte[] virtualCommand = buildVirtualPinCommand(mode, virtualPIN.getKeyValues(), virtualPIN.getKeyRects());
                byte[] pan = getPanBlock();
                byte[] pinControl = buildPinControlBlock();
                String errorMessage = "";
                byte[] resultBuffer = new byte[0];
                int error = 0;
                ByteBuffer bb = ByteBuffer.allocate(virtualCommand.length + pan.length + 2 + 2 + 2 + 2 + pinControl.length);
                bb.put(virtualCommand);
                bb.put(pan);
                // Each system setting becomes 0 only when its string is exactly "false". Any other
                // value, including an empty string, sends 1.
                bb.put(intToBytes2((CtKMS2System.getPINPADMoving().equals("false"))?0:1));
                bb.put(intToBytes2((CtKMS2System.getPINScrambling().equals("false"))?0:1));
                bb.put(intToBytes2(0));
                bb.put(intToBytes2(0x00A0));
                bb.put(pinControl);
                try {
                    resultBuffer = super.transceive(bb.array(), 12 + 2 + 2 + 16 + 4);
                }catch (CtKMS2Exception e) {
                    error = e.getErrorCode();
                    errorMessage = e.getMessage();
                }
                CtKMS2Key.signalReady();
                if (error != 0) {
                    throw new CtKMS2Exception(error, errorMessage);
                }
                outputData = finishKeyboardResult(resultBuffer);
                return outputData;

            }else {
                // The screen orientation is locked for the entry, and the views are released on
                // both the older and the frame paths once the exchange ends.
                virtualPIN.lockScreenOrientation();
                // The older path calls the service directly. Its errors, including exceptions, are
                // turned into codes so that signalReady and releaseViews still run before the
                // throw.
                if (CtKMS2Object.dispatchVersion < 10 && this.mode != 4) {
                    int[] offsets = new int[3];
                    byte[] commandBuffer = buildPinCommand(cipherMethod, pinBlockType, pinMaxLength, pinMinLength, nullPinFlag, timeout, firstKeyEntryTimeout, virtualPIN.getKeyValues(), virtualPIN.getKeyRects());
                    byte[] resultBuffer = new byte[16 + 16 + 4];
                    String errorMessage = "";
                    int error;
                    try {
                        error = super.getKMS2API().getPinFromVirtualPad(commandBuffer, resultBuffer, offsets);
                    } catch (SecurityException e) {
                        error = CtKMS2Exception.PERMISSION_DENIED;
                        errorMessage = "insufficient permissions";
                    } catch (Exception e) {
                        CtKMS2Log.e("CtKMS2SymmetryKey", e.toString());
                        error = CtKMS2Exception.GETIKMS2API_FAIL;
                        errorMessage = "KMS2API is incorrect";
                    }
                    CtKMS2Key.signalReady();
                    virtualPIN.releaseViews();
                    if (error != 0) {
                        throw new CtKMS2Exception(error, errorMessage);
                    }
                    outputData = parseResult(resultBuffer, offsets);
                    return outputData;
                }
                // At dispatchVersion 10 or above, or in mode 4, the frame is the virtual command,
                // PAN, pin control block and KSN. The moving and scrambling fields are not sent
                // here.
                byte[] virtualCommand = buildVirtualPinCommand(mode, virtualPIN.getKeyValues(), virtualPIN.getKeyRects());
                byte[] pan = getPanBlock();
                byte[] pinControl = buildPinControlBlock();
                byte[] ksn = getKsnBlock();
                String errorMessage = "";
                byte[] resultBuffer = new byte[0];
                int error = 0;
                ByteBuffer bb = ByteBuffer.allocate(virtualCommand.length + pan.length + pinControl.length + ksn.length);
                bb.put(virtualCommand);
                bb.put(pan);
                bb.put(pinControl);
                bb.put(ksn);
                try {
                    resultBuffer = super.transceive(bb.array(), 12 + 2 + 2 + 16 + 4);
                } catch (CtKMS2Exception e) {
                    error = e.getErrorCode();
                    errorMessage = e.getMessage();
                }
                CtKMS2Key.signalReady();
                virtualPIN.releaseViews();
                if (error != 0) {
                    throw new CtKMS2Exception(error, errorMessage);
                }
                outputData = finishKeyboardResult(resultBuffer);
                return outputData;
            }
        }

        /**
         * Each wrapper overload waits for and claims the busy flag, then hands a new pad object to
         * the main startVirtualPin.
         */
        public final byte[] startVirtualPin(Activity activity, RelativeLayout pinpad) throws CtKMS2Exception {
            CtKMS2Key.waitWhileBusy();
            CtKMS2Key.setBusy(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(activity, pinpad));
        }

        @Deprecated
        public final byte[] startVirtualPin(Activity activity, int layoutID) throws CtKMS2Exception {
            CtKMS2Key.waitWhileBusy();
            CtKMS2Key.setBusy(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(activity, (RelativeLayout) activity.findViewById(layoutID)));
        }

        public final byte[] startVirtualPin(RelativeLayout pinpad) throws CtKMS2Exception {
            CtKMS2Key.waitWhileBusy();
            CtKMS2Key.setBusy(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(CtKMS2Key.getActivity(), pinpad));
        }

        /**
         * Builds an empty layout, has the UI thread attach it under the activity's content view,
         * and blocks until that is done. It then continues through the activity and layout
         * overload.
         */
        public final byte[] startVirtualPin() throws CtKMS2Exception {
            Activity activity = CtKMS2Key.getActivity();
            final ViewGroup rootLayout = (ViewGroup) activity.findViewById(android.R.id.content);
            final RelativeLayout pinLayout = new RelativeLayout(activity);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                // Notifies under the shared lock, so the waiting caller resumes only after addView
                // has run.
                synchronized(lock){
                    rootLayout.addView(pinLayout);
                    try{
                        lock.notify();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                }
            };
            // post while holding the lock so the notify cannot happen before the wait
            synchronized(lock) {
                try {
                    activity.runOnUiThread(runnable);
                    // If the wait fails, the error is only logged and the method goes on with the
                    // layout as it is.
                    lock.wait();
                } catch (Exception e) {
                    CtKMS2Log.e("CtKMS2SymmetryKey", e.toString());
                }
            }
            return startVirtualPin(activity, pinLayout);
        }
        /**
         * Checks the image pad before using it. Keys 0 to 9, ENTER, CLEAR and CANCEL need a
         * positive width and height. An extra function key is checked only when its value is
         * neither VKBD_SPACE nor -1, so a key with value -1 and width 0 passes.
         */
        public final byte[] startVirtualPin(Activity activity, CtKMS2CustomPINPadbyImage pinpad) throws CtKMS2Exception{
                if(pinpad.VKBD_0.width <= 0 || pinpad.VKBD_0.height <=0 ||
                    pinpad.VKBD_1.width <= 0 || pinpad.VKBD_1.height <=0 ||
                    pinpad.VKBD_2.width <= 0 || pinpad.VKBD_2.height <=0 ||
                    pinpad.VKBD_3.width <= 0 || pinpad.VKBD_3.height <=0 ||
                    pinpad.VKBD_4.width <= 0 || pinpad.VKBD_4.height <=0 ||
                    pinpad.VKBD_5.width <= 0 || pinpad.VKBD_5.height <=0 ||
                    pinpad.VKBD_6.width <= 0 || pinpad.VKBD_6.height <=0 ||
                    pinpad.VKBD_7.width <= 0 || pinpad.VKBD_7.height <=0 ||
                    pinpad.VKBD_8.width <= 0 || pinpad.VKBD_8.height <=0 ||
                    pinpad.VKBD_9.width <= 0 || pinpad.VKBD_9.height <=0 ||
                    pinpad.VKBD_ENTER.width <= 0 || pinpad.VKBD_ENTER.height <=0 ||
                    pinpad.VKBD_CLEAR.width <= 0 || pinpad.VKBD_CLEAR.height <=0 ||
                    pinpad.VKBD_CANCEL.width <= 0 || pinpad.VKBD_CANCEL.height <=0 ||
                    (pinpad.VKBD_EX_FUNCTIONKEY1.value != CtKMS2VirtualPINPad.VKBD_SPACE &&
                        pinpad.VKBD_EX_FUNCTIONKEY1.value != -1 &&
                        (pinpad.VKBD_EX_FUNCTIONKEY1.width <= 0 || pinpad.VKBD_EX_FUNCTIONKEY1.height <=0)) ||
                    (pinpad.VKBD_EX_FUNCTIONKEY2.value != CtKMS2VirtualPINPad.VKBD_SPACE &&
                        pinpad.VKBD_EX_FUNCTIONKEY2.value != -1 &&
                        (pinpad.VKBD_EX_FUNCTIONKEY2.width <= 0 || pinpad.VKBD_EX_FUNCTIONKEY2.height <=0)) ||
                    (pinpad.VKBD_EX_FUNCTIONKEY3.value != CtKMS2VirtualPINPad.VKBD_SPACE &&
                        pinpad.VKBD_EX_FUNCTIONKEY3.value != -1 &&
                        (pinpad.VKBD_EX_FUNCTIONKEY3.width <= 0 || pinpad.VKBD_EX_FUNCTIONKEY3.height <=0))){
                    // Validation fails before the wait, so the busy flag is cleared without this
                    // call having claimed it.
                    CtKMS2Key.setBusy(false);
                    throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
                }
                CtKMS2Key.waitWhileBusy();
                CtKMS2Key.setBusy(true);
                return startVirtualPin(new CtKMS2VirtualPINPad(activity,pinpad));
        }
        public final byte[] startVirtualPin(CtKMS2CustomPINPadbyImage pinpad) throws CtKMS2Exception{
            return startVirtualPin(CtKMS2Key.getActivity(),pinpad);
        }

        /**
         * Runs the swipe PIN exchange. The frame is the swipe command, the PAN block and the pin
         * control block, with no extra fields, and 36 reply bytes are expected. Like the virtual
         * pad, it refuses devices with a hardware keyboard.
         */
        public final byte[] startSwipePin(CtKMS2SwipePINPad swipe) throws CtKMS2Exception {

            if (keyboardEnabled) {
                CtKMS2Key.setBusy(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use startSwipePin");
            }

            CtKMS2Key.waitWhileBusy();
            CtKMS2Key.setBusy(true);
            byte[] virtualCommand = buildSwipeCommand(mode, swipe.swipeMode, swipe.triggerX, swipe.triggerY, swipe.screenWidth, swipe.screenHeight, swipe.initialX,
                    swipe.keyWidth, swipe.keyHeight, swipe.clickWait, swipe.clickDelay, swipe.doubleClickTime);
            byte[] pan = getPanBlock();
            byte[] pinControl = buildPinControlBlock();
            String errorMessage = "";
            byte[] resultBuffer = new byte[0];
            int error = 0;
            ByteBuffer bb = ByteBuffer.allocate(virtualCommand.length + pan.length + pinControl.length);
            bb.put(virtualCommand);
            bb.put(pan);
            bb.put(pinControl);
            // Only static swipe mode shows the pad before sending, placed at showX and showY.
            // Other modes send without showing it here.
            if(swipe.swipeMode == CtKMS2SwipePINPad.SWIPE_MODE_STATIC){
                swipe.showPINPad(swipe.showX, swipe.showY);
            }
            try {
                resultBuffer = super.transceive(bb.array(), 12 + 2 + 2 + 16 + 4);
            } catch (CtKMS2Exception e) {
                error = e.getErrorCode();
                errorMessage = e.getMessage();
            }
            // Runs whether or not the exchange failed, so the busy flag is released and the keypad
            // layout removed before any error is rethrown.
            CtKMS2Key.signalReady();
            swipe.removeKeypadLayout();
            if (error != 0) {
                throw new CtKMS2Exception(error, errorMessage);
            }
            outputData = finishKeyboardResult(resultBuffer);
            return outputData;
        }

        /**
         * Queues a MAC frame for a batch of commands instead of sending it. The frame goes into
         * responseBuffer, and responseLength records the expected reply, 16 + 16 = 32 bytes.
         */
        public void putMultipleCMDintoBuff_MAC(){
            byte[] requestBuffer = buildOperationCommand((byte) 3, cipherMethod, icv);

            responseBuffer = requestBuffer;
            responseLength = 12 + 2 + 2 + 16;
        }
        /**
         * The encrypt and decrypt variants expect 16 bytes beyond the input. A 16-byte input
         * therefore records 32.
         */
        public void putMultipleCMDintoBuff_dataEncrypt(){
            byte[] requestBuffer = buildOperationCommand((byte) 1, cipherMethod, icv);

            responseBuffer = requestBuffer;
            responseLength = 12 + 2 + 2 + inputData.length;
        }
        public void putMultipleCMDintoBuff_dataDecrypt(){
            byte[] requestBuffer = buildOperationCommand((byte) 2, cipherMethod, icv);

            responseBuffer = requestBuffer;
            responseLength = 12 + 2 + 2 + inputData.length;
        }

        /**
         * Batch reply handler. When the inherited handler returns 0, that result passes straight
         * through. Otherwise only operation codes 19, 20 and 21 are decoded, and the decoded
         * result is stored in outputData and multipleCommandBuffer.
         */
        @Override
        protected int handleReply(byte[] data, int cmd){
            int result;

            result = super.handleReply(data,cmd);
            if(result == 0)
                return 0;

            // Only the operation codes 19, 20 and 21 are decoded. Any other code returns 10522.
            if (cmd != 19 && cmd != 20 && cmd != 21)
                return CtKMS2Exception.MULTIPLECMD_ID_ERROR;

            // The decoded bytes are kept in both fields, so callers can read either outputData or
            // the batch buffer.
            outputData = decodeResult(data);
            multipleCommandBuffer = outputData;

            return 0;
        }
    }
}
