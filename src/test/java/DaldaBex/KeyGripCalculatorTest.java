package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

// Expected values: what `gpg --with-keygrip -k` (Debian's gnupg 2.2) printed for these keys.
class KeyGripCalculatorTest {
  static final HexFormat HEX = HexFormat.of();

  static String grip(Object key) {
    TextBuilder sb = new TextBuilder();
    KeyGripCalculator.calculate(key, sb);
    return sb.getText();
  }

  @Test
  void rsaKeyGivesTheKeygripGpgPrints() {
    RawPublicKey rsa = new RawPublicKey();
    rsa.data = HEX.parseHex("00a964fcd7d91d57ca67c1bad9c7219fbaba1d0d141d78fcdfd18958da927353c35e0f7a13ad513ebef50fcf260032e4dc708d74ca4924a893b71fc1d0d8eb721c9fa80311ceca00acaa37b422328351af85aae6216d268629af00858392f44c0166b2c80c0225a1363496fc74f3eccd8af89a88c712b8c633a7d3c00b84ff11b7");
    assertEquals("C4AB52DFF289E1F1ECFD97C56E6F08E7CF1E90F6", grip(rsa));
  }

  @Test
  void eccKeysHashEachFieldOnce() {
    assertEquals("6A6A4E772D93F76C6DB86EAA8AA68691CA2D47C0", grip(new PublicKey("secp256r1", HEX.parseHex(
        "04dadbf5f5b106e4867d2aa1a1dc904467afdb70ad987c0b020963f7269c23f6cc5207946643bcbfd0192822293282a66440f507addd7339cd77ab07742b3302ad"))));
    assertEquals("90B8ED2EC87E80862A503F68495F45C67CFCD69B", grip(new PublicKey("ed25519", HEX.parseHex(
        "4016b26046d0f75430f567e501d2415344a3170e04f55e6e7409471306cb1602de"))));
  }

  @Test
  void unknownKeyTypeIsRefused() {
    assertEquals(109, assertThrows(CryptoException.class, () -> grip("not a key")).getCode());
  }
}
