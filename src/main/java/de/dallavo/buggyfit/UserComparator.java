/*
 * Orders user maps by their firstname value, case-sensitively; a map without firstname makes
 * compare throw NullPointerException.
 */
package de.dallavo.buggyfit;

import java.util.Comparator;
import java.util.HashMap;

public class UserComparator implements Comparator<HashMap<String, String>> {
    public int compare(HashMap<String, String> first, HashMap<String, String> second) {
        return first.get("firstname").compareTo(second.get("firstname"));
    }
}
