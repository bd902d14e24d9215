/*
 * Encodes a fixed symbol sequence through one range encoder using three 3-bit trees: a forward
 * tree, a reverse tree, and the static reverse routine over a shared probability array at offset
 * 4. The bytes are then decoded with the matching decoders in the same interleaved order. Each
 * decode call must mirror its encode call in kind and order, or the range decoder drifts out of
 * step.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class BitTreeEncoderTest {

  @Test
  void symbolsEncodedThroughTheRangeEncoderDecodeBack() throws Exception {
    int[] symbols = {0, 5, 7, 7, 7, 1, 6, 3, 7, 7, 2, 0, 4};
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    RangeEncoder enc = new RangeEncoder();
    enc.setStream(buf);
    enc.init();
    BitTreeEncoder tree = new BitTreeEncoder(3), reverse = new BitTreeEncoder(3);
    tree.init();
    reverse.init();
    // 20 entries leave room for the offset of 4 plus the models of a 3-bit tree.
    short[] shared = new short[20];
    RangeDecoder.initModels(shared);
    // Prices are read before anything is encoded, so the models are still at their initial state
    // and both symbols cost the same.
    int cheap = tree.getPrice(7), dear = tree.getPrice(0);
    for (int s : symbols) {
      tree.encode(enc, s);
      reverse.encodeReverse(enc, s);
      BitTreeEncoder.encodeReverse(shared, 4, enc, 3, s);
    }
    enc.flush();
    // Encoding adapts the probabilities. Symbol 7 occurs five times and 0 only twice, so 7 ends up
    // cheaper.
    assertTrue(tree.getPrice(7) < tree.getPrice(0), "a frequent symbol costs less");
    assertEquals(cheap, dear);

    RangeDecoder dec = new RangeDecoder();
    dec.setStream(new ByteArrayInputStream(buf.toByteArray()));
    dec.init();
    BitTreeDecoder dtree = new BitTreeDecoder(3), dreverse = new BitTreeDecoder(3);
    dtree.reset();
    dreverse.reset();
    short[] dshared = new short[20];
    RangeDecoder.initModels(dshared);
    for (int s : symbols) {
      assertEquals(s, dtree.decode(dec));
      assertEquals(s, dreverse.reverseDecode(dec));
      assertEquals(s, BitTreeDecoder.reverseDecodeAt(dshared, 4, dec, 3));
    }
  }
}
