package com.galribex.io;

/**
 * Not a working decoder (project rule: hidden strings are not decoded). It adds nothing to
 * BlockTransformer, whose processBlock ends the stream at once, so StringDecoder.decode yields "".
 */
final class SubstitutionTransform extends BlockTransformer {
}
