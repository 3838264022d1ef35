/*
 * multipleCommandBuffer holds this object's staged request for CtKMS2MultipleCMD to send in a
 * batch. The reply for this object comes back through handleReply into responseBuffer and
 * responseLength, and the getters return these fields as they are.
 */
package CTOS;

/**
 * A KMS2 object that can stage its request for CtKMS2MultipleCMD and take its reply back.
 */
public class MultipleCommandBase extends CtKMS2Object {
    protected byte[] responseBuffer = new byte[0];
    protected int responseLength = 0;
    protected byte[] multipleCommandBuffer = new byte[0];

    public byte[] getResponseBuffer() {
        return this.responseBuffer;
    }

    public int getResponseLength() {
        return this.responseLength;
    }

    public byte[] getMultipleCommandBuffer() {
        return this.multipleCommandBuffer;
    }

    /**
     * Parses a batched reply of command code cmd; a command it does not parse answers 0x291A.
     */
    protected int handleReply(byte[] data, int cmd) {
        // The base parses nothing and always answers MULTIPLECMD_ID_ERROR, whatever data and cmd
        // hold.
        return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
    }
}
