package com.galribex.io;

import java.io.IOException;

/**
 * 提前终止异常，用于结束编码转换.
 * */
public final class StreamEndException extends IOException {
}
