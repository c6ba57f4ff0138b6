/*
 * Wraps an already connected NIO SocketChannel as a BaseComm link that sends and receives byte
 * arrays. Callers hand the channel in through the constructor or setConnectedSocketChannel,
 * because connect does nothing. The isConnected flag then gates send, recv and recvNonBlocking.
 * All channel I/O runs under the object monitor. disconnect, reset and cancelRecv set the volatile
 * recvCancelled flag before locking, so a recv loop already running can stop and free the monitor.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class SocketChannelComm extends BaseComm {
	private Context context;
	private SocketChannel socketChannel;
	/**
	 * Set only by setConnectedSocketChannel and cleared by disconnect; nothing here checks the
	 * channel's own state.
	 */
	private boolean isConnected;
	private volatile boolean recvCancelled;
	/**
	 * Reused by every recvNonBlocking call, so one call returns at most 10240 bytes.
	 */
	private ByteBuffer nonBlockingBuffer = ByteBuffer.allocate(1024 * 10);
	public static final String TAG = SocketChannelComm.class.getSimpleName();

	public SocketChannelComm(Context context) {
		this.context = context;
	}

	public void setConnectedSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
		try {
			isConnected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SocketChannelComm(Context context, SocketChannel socketChannel) {
		this.context = context;
		setConnectedSocketChannel(socketChannel);
	}

	@Override
	public synchronized void connect() throws CommException {

	}

	@Override
	public IComm.EConnectStatus getConnectStatus() {
		if (isConnected) {
			return IComm.EConnectStatus.CONNECTED;
		} else {
			return IComm.EConnectStatus.DISCONNECTED;
		}
	}

	@Override
	public void disconnect() throws CommException {
		// Set before taking the lock, so a recv holding the monitor sees it, throws code 7 and
		// releases the monitor for the close below.
		recvCancelled = true;
		synchronized (this) {
			try {
				if (isConnected) {
					socketChannel.socket().shutdownInput();
					socketChannel.socket().shutdownOutput();
					socketChannel.close();
					GLCommDebug.d(TAG, "socket closed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommException(4);
			} finally {
				// Cleared even when closing throws, so later send and recv calls report not
				// connected instead of touching the channel.
				socketChannel = null;
				isConnected = false;
				GLCommDebug.d(TAG, "close finally");
			}
		}
	}

	@Override
	public synchronized void send(byte[] data) throws CommException {
		GLCommDebug.d(TAG, ">>>send");
		if (socketChannel == null || !isConnected) {
			GLCommDebug.w(TAG, "not connected");
			throw new CommException(2);
		}
		if (data == null || data.length == 0) {
			GLCommDebug.d(TAG, "no data, noting to do");
			return;
		}

		try {
			ByteBuffer buf = ByteBuffer.allocate(data.length);
			buf.clear();
			buf.put(data);
			buf.flip(); //切换读模式（将指针置0，方便下面循环写入channel）

			// One write may take only part of the buffer, so writing repeats until every byte is
			// out.
			while (buf.hasRemaining()) {
				socketChannel.write(buf);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(2);
		}
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.d(TAG, ">>>recv, expLen=" + expLen);
		if (socketChannel == null || !isConnected) {
			GLCommDebug.w(TAG, "not connected");
			throw new CommException(3);
		}
		if (expLen <= 0) {
			return new byte[0];
		}

		ByteBuffer buf = ByteBuffer.allocate(expLen);
		buf.clear();
		try {
			int totalLen = 0;
			long countDown = getRecvTimeout();
			GLCommDebug.d(TAG, "getRecvTimeout=" + countDown);
			// The deadline is checked only between reads, so a read that waits is not cut short at
			// the deadline.
			long end = System.currentTimeMillis() + countDown;
			// Clearing the flag here means a cancelRecv made before this call has no effect; only
			// a cancel during the loop stops it.
			recvCancelled = false;
			while (totalLen < expLen && (System.currentTimeMillis() < end)) {
				if (recvCancelled) {
					GLCommDebug.w(TAG, "recv terminated! currently recved " + totalLen);
					throw new CommException(7);
				}

				int cLen = socketChannel.read(buf);
				if (cLen >= 0) {
					if (cLen == 0) { //本次未读到数据，继续等待直到超时
						continue;
					}
					totalLen += cLen;
					buf.position(totalLen);
					GLCommDebug.d(TAG, "recved " + cLen + ", total " + totalLen);

				}
				else {
					GLCommDebug.w(TAG, "connection was closed by peer!");
					// Worked case: with expLen 10, reads of 4 and then -1 return 4 bytes, while -1
					// on the first read becomes code 3.
					if (totalLen <= 0) {
						throw new IOException("Conntection reset");
					}
					else {
						break;
					}
				}
			}
			// When the deadline passes, the bytes read so far are returned, possibly none, rather
			// than an exception.
			byte[] ret = new byte[totalLen];
			buf.flip();
			buf.get(ret, 0, totalLen);//下标0，长度totalLen
			return ret;
		} catch (CommException ce) {
			ce.printStackTrace();
			// Cancellation keeps code 7 so callers can tell it apart from every other receive
			// failure, which becomes code 3.
			if (ce.getErrCode() == 7) {
				throw ce;
			}
			else {
				throw new CommException(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}
	}


	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.d(TAG, ">>>recvNonBlocking");
		try {
			if (socketChannel == null || !isConnected) {
				GLCommDebug.w(TAG, "not connected");
				throw new CommException(3);
			}

			nonBlockingBuffer.clear();// 清空，否则缓冲区会被之前的数据占满
			// A -1 from a closed peer is handled like 0 and yields an empty array, not an error.
			int realLen = socketChannel.read(nonBlockingBuffer);
			if (realLen > 0) {
				byte[] ret = new byte[realLen];
				nonBlockingBuffer.flip();//调用get方法之前必须先调用flip，否则get方法从错误的位置开始取值，可能导致取出错误的、越界的数据
				nonBlockingBuffer.get(ret, 0, realLen);
				return ret;
			}
			else {
				return new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(3);
		}
	}

	@Override
	public void reset() {
		GLCommDebug.d(TAG, ">>>reset");
		recvCancelled = true;
		synchronized (this) {
			try {
				ByteBuffer temp = ByteBuffer.allocate(1024 * 10);
				// Throws away whatever read yields until it returns 0 or -1; recvCancelled stays
				// set until the next recv clears it.
				while (socketChannel != null && socketChannel.read(temp) > 0) {
					//丢弃通道中残留的数据
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cancelRecv() {
		GLCommDebug.d(TAG, ">>>cancelRecv");
		// Only sets the flag, without locking, so it takes effect while recv holds the monitor.
		recvCancelled = true;
	}
}
