package com.galribex.io;

/**
 * Empty on purpose (project rule: hidden strings are not decoded); StringDecoder only builds one.
 */
final class Preloader {
}
