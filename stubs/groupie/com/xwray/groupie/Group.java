// Stand-in for Groupie's Group: a run of adapter items (a single Item is a group of one).
package com.xwray.groupie;

public interface Group {
    int getItemCount();

    Item getItem(int position);
}
