/*
 * An output stream handed to normal commands that sends bytes to the channel. write(byte[]) sends
 * immediately. Other write forms collect in the buffer until flush sends them and empties it.
 */
package ixletec.jsonserver.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SSByteArrayoutputStream extends ByteArrayOutputStream {
    private ChannelHandlerContext m_ctx=null;
	public SSByteArrayoutputStream(ChannelHandlerContext ctx){
		m_ctx=ctx;
	}
	/**
	 * Resetting after the copy stops later flushes from resending the same bytes. The bytes pass
	 * through a String in the platform default charset in both directions.
	 */
	public void flush()   throws   IOException {
		super.flush();
		byte[] bs=this.toByteArray();
		this.reset();
		output2net((new String(bs)));
	}
    /**
     * Bypasses the buffer entirely, so these bytes go out before anything still buffered.
     */
    public void write(byte[] b) throws IOException{
	   ByteBuf outbuf=m_ctx.alloc().buffer();
	   outbuf.writeBytes(b);
	   m_ctx.channel().write(outbuf);
	   m_ctx.channel().flush();
   }
  protected void output2net(String strContent){
	ByteBuf outbuf=m_ctx.alloc().buffer();
    outbuf.writeBytes(strContent.getBytes());
	m_ctx.channel().write(outbuf);
    m_ctx.channel().flush(); 
  }
}
