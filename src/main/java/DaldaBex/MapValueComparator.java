/*
 * Orders string keys by the Integer values they map to in a supplied map. The inherited key list
 * is filled with every key of that map.
 */
package DaldaBex;

import java.util.HashMap;
import java.util.Iterator;

class MapValueComparator extends KeyedComparator {
   HashMap valueMap = null;

   public MapValueComparator(HashMap values) {
      super(new String[0]);
      Iterator iterator = values.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         this.keys.add(key);
      }

      this.valueMap = values;
   }

   public int compareByValue(String left, String right) {
      // A key that is missing from the map gives null, and unboxing null throws
      // NullPointerException.
      int leftValue = (Integer)this.valueMap.get(left);
      int rightValue = (Integer)this.valueMap.get(right);
      if (leftValue > rightValue) {
         return 1;
      } else {
         // For example, values 3 and 5 give -1, and equal values give 0.
         return leftValue < rightValue ? -1 : 0;
      }
   }

   protected String lookupKey(String key) {
      // Always null, so elementKey yields null for every element.
      return null;
   }

   @Override
   protected String elementKey(Object element) {
      return this.lookupKey((String)element);
   }

   @Override
   public int compare(Object left, Object right) {
      return this.compareByValue((String)left, (String)right);
   }
}
