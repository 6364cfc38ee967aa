/*
 * Pairs a byte array, stored by reference, with a separate content length.
 */
package dorvetix.common.server;

public class Param {
	public int content_len = 0;
	public byte[] bs_param = null;
	
	public Param(byte[] bs, int len){
		this.bs_param = bs;
		this.content_len = len;
	}
}
