/*
 * IOException subtype that carries only a message, for codec errors.
 */
package com.galribex.io;

import java.io.IOException;

/**
 * 编解码异常, 继承自IOException.
 */
public final class CodecException extends IOException {
	public CodecException(final String message) {
		super(message);
	}
}
