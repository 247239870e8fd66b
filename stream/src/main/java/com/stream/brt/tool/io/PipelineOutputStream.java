package com.stream.brt.tool.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A pipe: what is written here is read from getInputStream(). At most capacity bytes wait, in
 * blocks. A read blocks until data comes and gives -1 once the pipe is closed and empty; once either
 * side is closed, a write throws IOException("Pipe closed").
 */
public class PipelineOutputStream extends OutputStream {
	private final int capacity;
	private final LinkedList<byte[]> blocks = new LinkedList<byte[]>();
	private int queued;
	// the block the reader is part way through
	private byte[] current;
	private int currentPos;
	private boolean closed;
	private boolean readerClosed;
	private final InputStream inputStream = new PipeInputStream();

	public PipelineOutputStream(int capacity) {
		this.capacity = capacity;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[]{(byte) b}, 0, 1);
	}

	/**
	 * Blocks until there is room.
	 */
	@Override
	public synchronized void write(byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, capacity);
			while (checkOpen() && queued + n > capacity) {
				await(0);
			}
			add(buf, off, n);
			off += n;
			len -= n;
		}
	}

	/**
	 * Writes all and returns len, or writes nothing and returns -1 when there is no room.
	 */
	public synchronized int writeNonBlock(byte[] buf, int off, int len) throws IOException {
		checkOpen();
		if (queued + len > capacity) {
			return -1;
		}
		add(buf, off, len);
		return len;
	}

	/**
	 * Waits up to waitMs for room. Returns the milliseconds left (at least 1) once written, or 0 when
	 * the wait ran out and nothing was written.
	 */
	public synchronized int write(byte[] buf, int off, int len, int waitMs) throws IOException {
		long deadline = System.currentTimeMillis() + waitMs;
		while (checkOpen() && queued + len > capacity) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return 0;
			}
			await(left);
		}
		add(buf, off, len);
		return (int) Math.max(1, deadline - System.currentTimeMillis());
	}

	/**
	 * Drops the queued blocks.
	 */
	public synchronized void clearBuffer() {
		blocks.clear();
		queued = 0;
		notifyAll();
	}

	/**
	 * Drops the rest of the block the reader is part way through.
	 */
	public synchronized void skipNextRead() {
		current = null;
	}

	@Override
	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	private boolean checkOpen() throws IOException {
		if (closed || readerClosed) {
			throw new IOException("Pipe closed");
		}
		return true;
	}

	private void await(long ms) throws IOException {
		try {
			wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}

	private void add(byte[] buf, int off, int len) {
		if (len > 0) {
			blocks.add(Arrays.copyOfRange(buf, off, off + len));
			queued += len;
			notifyAll();
		}
	}

	private class PipeInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			synchronized (PipelineOutputStream.this) {
				if (len == 0) {
					return 0;
				}
				while (current == null) {
					if (!blocks.isEmpty()) {
						current = blocks.removeFirst();
						currentPos = 0;
						queued -= current.length;
						PipelineOutputStream.this.notifyAll();
					} else if (closed || readerClosed) {
						return -1;
					} else {
						await(0);
					}
				}
				int n = Math.min(len, current.length - currentPos);
				System.arraycopy(current, currentPos, buf, off, n);
				currentPos += n;
				if (currentPos == current.length) {
					current = null;
				}
				return n;
			}
		}

		@Override
		public void close() {
			synchronized (PipelineOutputStream.this) {
				readerClosed = true;
				PipelineOutputStream.this.notifyAll();
			}
		}
	}
}
