/*
 * Greets each new connection with the server name, then turns incoming bytes into CmdRequest
 * objects for the next handler. A Session stored on the channel carries state between decode
 * calls, so it must already be attached when decode runs. A "cmdjson <n>" line parks its request
 * and sets a pending length, and a later call emits it once n body bytes have arrived. Any other
 * line is emitted at once.
 */
package ixletec.jsonserver.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.Attribute;

import java.net.InetSocketAddress;
import java.util.List;

import dorvetix.util.Util;

public class CmdDecoder extends ByteToMessageDecoder {
	private SocketServer m_server = null;

	public CmdDecoder(SocketServer server) {
		this.m_server = server;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		InetSocketAddress ia=(InetSocketAddress)ctx.channel().remoteAddress();
		String strRemoteIP=ia.getAddress().getHostAddress();
		ByteBuf outbuf=ctx.alloc().buffer();
		outbuf.writeBytes((m_server.getName()+" JSONServer\r\n").getBytes());
		ctx.channel().write(outbuf);
	    ctx.channel().flush();

	}

	/**
	 * Scans from readerIndex for '\n', or for '\r' directly followed by '\n', and returns -1 if
	 * neither is buffered yet; "ls\r\n" at index 0 gives 2.
	 */
	private static int findEndOfLine(final ByteBuf buffer) {
		int n = buffer.writerIndex();
		for (int i = buffer.readerIndex(); i < n; i++) {
			byte b = buffer.getByte(i);
			if (b == '\n') {
				return i;
			} else if (b == '\r' && i < n - 1 && buffer.getByte(i + 1) == '\n') {
				return i; // \r\n
			}
		}
		return -1; // Not found.
	}

	protected void decode(ChannelHandlerContext ctx, ByteBuf in,
			List<Object> out) {
		Attribute<Session> attr = ctx.channel().attr(ServerUtil.session);
		Session session = attr.get();

		// With no pending body length, read one command line;
		// otherwise wait until the whole JSON body is buffered.

		int iReadable = in.readableBytes();
		// A call with nothing readable closes the connection.
		if (iReadable == 0) {
			InetSocketAddress ia = (InetSocketAddress) ctx.channel()
					.remoteAddress();
			String strRemoteIP = ia.getAddress().getHostAddress();

			ctx.channel().close();
			return;
		}
		byte[] bs = null;

		if (session.m_readlen == 0) {

			int eol = findEndOfLine(in);
			if (eol < 0)
				return;
			final int length = eol - in.readerIndex();
			// The delimiter is counted so readSlice also consumes it; "ls\r\n" gives length 2 and
			// a 4-byte slice.
			final int delimLength = in.getByte(eol) == '\r' ? 2 : 1;

			ByteBuf frame = in.readSlice(length + delimLength);
			bs = new byte[length];
			frame.readBytes(bs);
			String strLine=null;
			try{strLine = new String(bs, "UTF-8");}catch(Exception e){}
			// Splits on each single tab or space, so "cmdjson 12" gives ["cmdjson", "12"].
			String[] strCmds = strLine.split("[\\t ]");
			if (strCmds == null) {
				ctx.fireChannelReadComplete();
			}
			if (strCmds.length == 0)
				ctx.fireChannelReadComplete();
			String strCmd = strCmds[0];
			if (strCmd == null)
				ctx.fireChannelReadComplete();

			CmdRequest cq = new CmdRequest();
			cq.m_cmd = strLine;
			// "cmdjson <length>" announces a JSON body of that many bytes;
			// other commands are passed on directly
			if (strCmd.equals("cmdjson")) {
				String   strLen=null;
				if (strCmds.length > 1)
					strLen= strCmds[1];
				int      iLen=Util.getInt4String(strLen);
				if (iLen <= 0) {
					// no body length: answered and closed as the socket server does
					ByteBuf outbuf=ctx.alloc().buffer();
					outbuf.writeBytes("523 fail to process cmd\r\n".getBytes());
					ctx.channel().write(outbuf);
					ctx.channel().flush();
					ctx.close();
					return;
				}
				// A nonzero m_readlen switches later calls into body mode.
				session.m_readlen=iLen;
				session.m_cq=cq;
				
				
			} else {
				out.add(cq);

			}
		} else {
			// Nothing is read until the full body is buffered, so the decoder keeps the bytes and
			// calls again when more arrive.
			if (in.readableBytes() >= session.m_readlen) {
				byte[] bsJson = new byte[session.m_readlen];
				@SuppressWarnings("unused")
				int iRead=0;
				@SuppressWarnings("unused")
				int iAlreadRead=0;
				in.readBytes(bsJson);
				session.m_cq.m_data=bsJson;
				out.add(session.m_cq);
				// Clearing both fields returns the session to line mode.
				session.m_readlen=0;
				session.m_cq=null;
			}

		}

	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}


}
