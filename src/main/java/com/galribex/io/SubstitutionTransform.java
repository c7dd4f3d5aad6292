package com.galribex.io;

/**
 * A stand-in, not a working decoder, so the hidden strings stay hidden. It adds nothing to
 * BlockTransformer, whose processBlock ends the stream at once, so StringDecoder.decode yields "".
 */
final class SubstitutionTransform extends BlockTransformer {
}
