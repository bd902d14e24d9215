package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;

class MapValueComparatorTest {

  @Test
  void sortsKeysByMappedNumbers() {
    HashMap<String, Integer> map = new HashMap<>();
    map.put("a", 3);
    map.put("b", 2);
    map.put("c", 1);
    MapValueComparator cmp = new MapValueComparator(map);
    List<String> keys = new ArrayList<>(cmp.keys);
    keys.sort(cmp);
    assertEquals(Arrays.asList("c", "b", "a"), keys);
  }

  @Test
  void txValueGivesItsTokenText() {
    TxValue v = new TxValue(new TextPosition("hello"));
    assertEquals("hello", v.getText());
  }
}
