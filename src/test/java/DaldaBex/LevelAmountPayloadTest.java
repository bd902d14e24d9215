package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import org.bouncycastle.bcpg.sig.TrustSignature;
import org.junit.jupiter.api.Test;

class LevelAmountPayloadTest {

  @Test
  void readsAndWritesTheTrustSignatureSubpacketAsBouncyCastleDoes() throws Exception {
    ByteArrayOutputStream bc = new ByteArrayOutputStream();
    new TrustSignature(true, 2, 120).encode(bc);
    LevelAmountPayload p = new LevelAmountPayload();
    p.load(bc.toByteArray());
    assertEquals(2, p.getLevel());
    assertEquals(120, p.getAmount());
    assertArrayEquals(bc.toByteArray(), p.toBytes());
    assertEquals("Type: 5 (critical), length: 3\r\n\t\t\tLevel: 2\r\n\t\t\tAmount: 120", p.toString());
  }

  @Test
  void aShortOrForeignSubpacketIsRefused() throws Exception {
    LevelAmountPayload p = new LevelAmountPayload();
    p.load(new byte[] {2, 5, 1});
    assertEquals(665, assertThrows(CryptoException.class, p::getLevel).getCode());
    assertThrows(CoreException.class, () -> new LevelAmountPayload().load(new byte[] {3, 6, 1, 2}));
  }
}
