/*
 * Drives a subclass's processBlock over an input stream in repeated rounds that total 72 until
 * processBlock throws StreamEndException, which transform treats as the normal end.
 */
package com.galribex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * 分块转换输入流, 直到processBlock抛出StreamEndException为止.
 */
public abstract class BlockTransformer {
	// 默认实现直接结束转换
	protected void processBlock(final PushbackInputStream in, final OutputStream out,
		final int n) throws IOException {
        // The base version ends transform at once, so nothing is read or written.
        throw new StreamEndException();
	}

	// 将输入流按块转换后写入输出流
	public final void transform(final InputStream in, final OutputStream out) throws IOException {
		// The pushback wrapper lets processBlock unread bytes it has read ahead.
		final PushbackInputStream pin = new PushbackInputStream(in);
		
		try {
			while (true) {
				final int blockLength = 72;
				int offset;
				// With 72, this loop makes seventeen calls with n = 4 and stops at offset 68. The
				// check below then also passes 4, giving eighteen calls per round.
				for (offset = 0; offset + 4 < blockLength; offset += 4) {
					processBlock(pin, out, 4);
				}
				if (offset + 4 == blockLength) {
					processBlock(pin, out, 4);
				} else {
					processBlock(pin, out, blockLength - offset);
				}
			}
		} catch (final StreamEndException e) {
			// 输入结束
		}
		
	}
}
