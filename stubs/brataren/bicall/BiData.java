/*
 * Stand-in for the BiCall client library of the instant messaging server (not to be had here):
 * one unit of data on a BiCall connection, a request (DataType_SEND) or its answer.
 */
package brataren.bicall;

public class BiData {
	public static final int DataType_SEND = 1;
	public static final int DataType_RESPONSE = 2;

	public int m_iDataType = 0;
	public BiMessage m_Message = null;

	public BiData(int iDataType, BiMessage msg) {
		m_iDataType = iDataType;
		m_Message = msg;
	}
}
