/*
 * Exercises the pipe's capacity limit, blocking and timed writes, reads that stop at block edges,
 * dropping of stale bytes, and closing from either side.
 */
package com.stream.brt.tool.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class PipelineOutputStreamTest {
	private static int read(InputStream in, byte[] buf) throws IOException {
		return in.read(buf, 0, buf.length);
	}

	@Test
	public void fullPipeRefusesNonBlockingAndTimedWrites() throws IOException {
		PipelineOutputStream pipe = new PipelineOutputStream(4);
		// Three of four bytes are queued; two more would make 5, over capacity, so the
		// non-blocking write refuses.
		assertEquals(3, pipe.writeNonBlock(new byte[]{1, 2, 3}, 0, 3));
		assertEquals(-1, pipe.writeNonBlock(new byte[]{4, 5}, 0, 2));
		long start = System.currentTimeMillis();
		// The timed write waits out its full 100 ms and reports 0 for nothing written.
		assertEquals(0, pipe.write(new byte[]{4, 5}, 0, 2, 100));
		assertTrue(System.currentTimeMillis() - start >= 100);
		// One byte fits exactly (3 + 1 = 4), so it is written at once with time left.
		assertTrue(pipe.write(new byte[]{4}, 0, 1, 100) >= 1);
		byte[] buf = new byte[8];
		// The first read gives the whole 3-byte block and the next gives the single byte 4.
		assertEquals(3, read(pipe.getInputStream(), buf));
		assertEquals(1, read(pipe.getInputStream(), buf));
		assertEquals(4, buf[0]);
	}

	@Test
	public void blockedWriteGoesOnOnceTheReaderMakesRoom() throws Exception {
		final PipelineOutputStream pipe = new PipelineOutputStream(2);
		Thread reader = new Thread(() -> {
			try {
				Thread.sleep(100);
				pipe.getInputStream().read(new byte[2], 0, 2);
			} catch (Exception ignored) {
			}
		});
		reader.start();
		// Written as two 2-byte chunks; the second waits until the reader thread drains the first,
		// so only {3, 4} is left.
		pipe.write(new byte[]{1, 2, 3, 4});
		reader.join(5000);
		byte[] buf = new byte[2];
		assertEquals(2, read(pipe.getInputStream(), buf));
		assertArrayEquals(new byte[]{3, 4}, buf);
	}

	@Test
	public void skipNextReadAndClearBufferDropStaleBytes() throws IOException {
		PipelineOutputStream pipe = new PipelineOutputStream(100);
		InputStream in = pipe.getInputStream();
		pipe.write(new byte[]{1, 2, 3, 4});
		pipe.write(new byte[]{5, 6});
		assertEquals(1, in.read());
		// After reading 1, the rest of that block (2, 3, 4) is dropped here and the queued {5, 6}
		// by clearBuffer.
		pipe.skipNextRead();
		pipe.clearBuffer();
		pipe.write(new byte[]{7});
		assertEquals(7, in.read());
	}

	@Test
	public void closedPipeEndsReadsAndRefusesWrites() throws IOException {
		PipelineOutputStream pipe = new PipelineOutputStream(100);
		pipe.write(new byte[]{1});
		pipe.close();
		// Closing still lets queued bytes drain before reads end with -1.
		assertEquals(1, pipe.getInputStream().read());
		assertEquals(-1, pipe.getInputStream().read());
		try {
			pipe.write(new byte[]{2}, 0, 1, 10);
			fail();
		} catch (IOException e) {
			assertEquals("Pipe closed", e.getMessage());
		}
		PipelineOutputStream readerGone = new PipelineOutputStream(100);
		// Closing only the reading side also makes writes fail.
		readerGone.getInputStream().close();
		try {
			readerGone.writeNonBlock(new byte[]{1}, 0, 1);
			fail();
		} catch (IOException e) {
			assertEquals("Pipe closed", e.getMessage());
		}
	}
}
