// Stand-in for the host platform: the link set of a bill, the tables that record where its rows
// come from.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSet {
    private final List<LinkSetItem> items = new ArrayList<>();

    public List<LinkSetItem> getItems() {
        return items;
    }
}
