/*
 * Keeps relations in disjoint groups: union joins the groups of two relations, findMatchingRequest
 * looks up a partner request within one group, and removeSmallGroups drops groups with fewer than
 * two members. As long as groups change only through union, a relation sits in at most one group.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class RelationGroups extends ArrayList<HashSet<Relation>> {

    public void union(Relation r1, Relation r2)
    {
        HashSet<Relation> g2 = null;
        for (HashSet<Relation> group: this) {
            if (group.contains(r2)) {
                g2 = group;
                break;
            }
        }
        if (g2 != null) {
            HashSet<Relation> g1 = null;
            for (HashSet<Relation> group: this) {
                if (group.contains(r1)) {
                    g1 = group;
                    break;
                }
            }
            // When r1 is in no group, or already with r2, it joins r2's group; otherwise r1's
            // group is merged into r2's and dropped, so {A,B},{C} with union(C,A) gives {A,B,C}.
            if (g1 == null || g1 == g2) {
                g2.add(r1);
            }
            else {
                for (Relation r: g1)
                    g2.add(r);
                this.remove(g1);
            }
        }
        else {
            // r2 is in no group here: it joins r1's group, or a new group is made holding both.
            for (HashSet<Relation> group: this) {
                if (group.contains(r1))
                    g2 = group;
            }
            if (g2 == null) {
                g2 = new HashSet<Relation>();
                g2.add(r1);
                this.add(g2);
            }
            g2.add(r2);
        }
    }

    public SubRequest findMatchingRequest(SubRequest req, ParentQuery path)
    {
        HashSet<Relation> reqGroup = null;
        SubRequest reqEntry = null;
        // The break leaves only the inner loop, so when several groups hold a match, the last one
        // wins.
        for (HashSet<Relation> group: this) {
            for (Relation r: group) {
                SubRequest candidate = r.getRequest();
                if (NameComparer.sameName(candidate.getName(), req.getName())
                        && NameComparer.sameName(candidate.getTarget().getFullName(),
                                req.getTarget().getFullName())) {
                    reqGroup = group;
                    reqEntry = candidate;
                    break;
                }
            }
        }
        if (reqGroup == null)
            return null;
        // Returns another member of that group, never the matched entry itself, whose target has
        // the path's full name; null when there is none.
        for (Relation r: reqGroup) {
            SubRequest candidate = r.getRequest();
            if (reqEntry != candidate && NameComparer.sameName(candidate.getTarget().getFullName(),
                            path.getFullName()))
                return candidate;
        }
        return null;
    }

    public void removeSmallGroups()
    {
        List<HashSet<Relation>> smallgroups = null;
        // Groups are gathered first and removed after the loop, since removing during the for-each
        // would make the iterator throw ConcurrentModificationException.
        for (HashSet<Relation> group: this) {
            if (group.size() < 2) {
                if (smallgroups == null)
                    smallgroups = new ArrayList<HashSet<Relation>>();
                smallgroups.add(group);
            }
        }
        if (smallgroups != null)
            for (HashSet<Relation> small: smallgroups)
                this.remove(small);
    }

}
