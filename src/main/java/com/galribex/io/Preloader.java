package com.galribex.io;

/**
 * Empty on purpose: a stand-in, so the hidden strings stay hidden; StringDecoder only builds one.
 */
final class Preloader {
}
