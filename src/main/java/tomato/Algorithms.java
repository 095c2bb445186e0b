/*
 * Static helpers for one-to-many maps, array search, set intersection and ordering collections.
 * compareCollections supplies compareTo for the comparable list and set types, so collections of
 * them can be ordered.
 */
package tomato;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Algorithms {


    public static boolean mapOneToManyInSet(Map map, Object one, Object many) {
        Set set = (Set)map.get(one);
        if(set == null) {
            // The set is created on first use; false means the value was already present.
            set = new ComparableTreeSet();
            map.put(one, set);
        }
        return set.add(many);
    }

    public static boolean mapOneToManyInList(Map map, Object one, Object many) {
        List list = (List)map.get(one);
        if(list == null) {
            list = new LinkedList();
            map.put(one, list);
        }
        return list.add(many);
    }


    public static int binarySearch(Object array[], int low, int high, Comparable key) {
        while (low<=high) {
            // Bounds are inclusive: low=0, high=4 probes index 2 first; -1 means the key is absent
            // from that range.
            int m = (high+low)/2;
            int compareResult = key.compareTo(array[m]);
            if (compareResult == 0) return m;        //key was found
            else if (compareResult < 0) high = m-1;//key is in bottom half
            else low = m+1;                        //key is in the top half
        }
        return -1;
    }

    public static Set intersection(Set s1, Set s2) {
        // The smaller set is copied into a new TreeSet and filtered by the larger, so neither
        // argument changes.
        if(s1.size() < s2.size())
            return intersectionImpl(s1, s2);
        else
            return intersectionImpl(s2, s1);
    }

    // make sure a is smaller than b.
    private static Set intersectionImpl(Set a, Set b) {
        Set newSet = new TreeSet(a);
        newSet.retainAll(b);
        return newSet;
    }

    public static int compareCollections(Collection c1, Collection c2) {
        Iterator i1 = c1.iterator();
        Iterator i2 = c2.iterator();
        while(i1.hasNext() && i2.hasNext()) {
            Comparable o1 = (Comparable)i1.next();
            int ret = o1.compareTo(i2.next());
            if(ret != 0) return ret;
        }
        // All shared positions matched, so the shorter sorts first: [1,2] against [1,2,3] gives
        // 2-3 = -1.
        return c1.size() - c2.size();
    }

    public static int compareCollectionsFast(Collection c1, Collection c2) {
        // Size decides first, so [5] sorts before [1,2], unlike compareCollections.
        int ret = c1.size() - c2.size();
        if(ret != 0) return ret;

        Iterator i1 = c1.iterator();
        Iterator i2 = c2.iterator();
        while(i1.hasNext()) {
            Comparable o1 = (Comparable)i1.next();
            ret = o1.compareTo(i2.next());
            if(ret != 0) return ret;
        }
        return 0;
    }
}
