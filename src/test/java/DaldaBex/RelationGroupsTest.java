/*
 * Uses RelationGroups as a union-find over Relation objects. Unions join relations into groups,
 * findMatchingRequest looks up a request through those groups, and removeSmallGroups prunes
 * groups.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RelationGroupsTest {
   static Relation relation(String name, String table) {
      return new Relation(new SubRequest(name, new ParentQuery(null, "dbo", table, null)));
   }

   @Test
   void unionFindAndPrune() {
      Relation r1 = relation("o", "Orders"), r2 = relation("c", "Customers"), r3 = relation("p", "Products");
      Relation lone = relation("x", "Other");
      RelationGroups groups = new RelationGroups();
      groups.union(r1, r2);
      groups.union(r2, r3);
      // Joining a relation with itself still makes a group, here one with a single member, so two
      // groups exist.
      groups.union(lone, lone);
      assertEquals(2, groups.size());
      assertEquals(3, groups.get(0).size());

      SubRequest asked = new SubRequest("[O]", new ParentQuery(null, "dbo", "orders", null));
      // The asked request differs from r1 in brackets and letter case yet still finds its group,
      // and the member whose table is Customers is the one returned.
      assertSame(r2.getRequest(), groups.findMatchingRequest(asked, new ParentQuery(null, "dbo", "Customers", null)));
      // Other belongs only to the lone group, which holds no Orders relation, so the result is
      // null.
      assertNull(groups.findMatchingRequest(asked, new ParentQuery(null, "dbo", "Other", null)));

      // Only the one-member group from union(lone, lone) is dropped, leaving the group of three.
      groups.removeSmallGroups();
      assertEquals(1, groups.size());
   }
}
