/*
 * Batches requests from several MultipleCommandBase objects into one exchange sent with command
 * code 7. putClass records each object's prepared request and expected reply length under a unique
 * id. start sends all requests together and splits the reply into per-entry responses in order.
 * pullClass hands a response back to the object's handleReply, and clear empties the batch for
 * reuse.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CtKMS2MultipleCMD extends CtKMS2Object {
	private int batchStatus = 0;
	private int responseCount = 0;
	private ArrayList<Entry> entries = new ArrayList<Entry>();

	private class Entry {
		int cmdId;
		int cmdCode;
		int expectedLength;
		byte[] request;
		byte[] response;
	}

	public void putClass(MultipleCommandBase cmdClass, int cmdId)
			throws CtKMS2Exception {
		// Allows at most 65535 entries, and a repeated cmdId is rejected with the same error.
		if(entries.size() >= 65535)
			throw	new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
			
		for(Entry enty : entries){
			if(cmdId == enty.cmdId){
				throw	new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
			}
		}
				
		Entry entry = new Entry();
		entry.cmdId = cmdId;
		// The command code is the short at the start of the request, and pullClass passes it to
		// handleReply to choose the parse.
		entry.cmdCode = bytesToShort(cmdClass.getResponseBuffer(), 0);
		entry.request = cmdClass.getResponseBuffer();
		entry.expectedLength = cmdClass.getResponseLength();
		entry.response = new byte[0];
		this.entries.add(entry);
	}

	public void start() throws CtKMS2Exception {
		int reqLen = 4, expLen = 0;		// command code and entry count
		byte[] readBuffer = new byte[0];
		int readPointer = 0;
		int errCode = 0;
		
		for (Entry entry : this.entries) {
			reqLen += entry.request.length;
			expLen += entry.expectedLength;
		}
		
		ByteBuffer buff = ByteBuffer.allocate(reqLen);
		buff.put(intToByte(7));// 7: multiple
        buff.put(intToByte(entries.size()));
		for (Entry entry : this.entries) {
			buff.put(entry.request);
		}

		try {
			readBuffer = super.transceive(buff.array(), expLen);
		} catch (CtKMS2Exception ex) {
			errCode = ex.getErrorCode();
			readBuffer = super.replyBuffer;
			if (errCode == CtKMS2Exception.PERMISSION_DENIED) {
				throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
			}
		}
		
    	// Reply layout: a short count, then for each response a short length and its bytes,
    	// matched to entries by position.
    	this.responseCount = bytesToShort(readBuffer, readPointer);	readPointer += 2;
		for(int i = 0; i < this.responseCount; i++){
			int responseLen;
			responseLen = bytesToShort(readBuffer, readPointer);	readPointer += 2;
			this.entries.get(i).response = Arrays.copyOfRange(readBuffer, readPointer, readPointer + responseLen);
			readPointer += responseLen;
		}
		// The error is reported with the id of the first entry that got no response.
		if (errCode != 0) 
          throw new CtKMS2Exception(errCode, this.entries.get(this.responseCount).cmdId);
	}

	public void pullClass(MultipleCommandBase cmdClass, int cmdId)
			throws CtKMS2Exception {
		// Only answered entries are searched, so an id whose command got no response also gives
		// MULTIPLECMD_ID_ERROR.
		for(int i = 0; i < this.responseCount; i++){
			if(this.entries.get(i).cmdId == cmdId){
				cmdClass.handleReply(this.entries.get(i).response, this.entries.get(i).cmdCode);
				return ;
			}
		}
		throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
	}

	public void clear() {
		this.batchStatus = 0;
		this.responseCount = 0;
		this.entries.clear();
	}

}
