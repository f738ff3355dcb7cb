/*
 * Plain record of one transfer's target file name and its byte count.
 */
package tortevik.ws.model;

public class FileTransferInfo {
	public String fileName;
	public int nBytesTransferred = 0;
}
