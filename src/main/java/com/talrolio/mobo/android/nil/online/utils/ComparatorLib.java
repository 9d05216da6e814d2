/*
 * Orders MovieInfo objects in descending order by one field chosen at construction: release date,
 * play count or rating.
 */
package com.talrolio.mobo.android.nil.online.utils;

import com.talrolio.mobo.android.nil.online.data.MovieInfo;

import java.util.Comparator;

public class ComparatorLib implements Comparator<Object> {

    public final static int compare_by_time = 1;
    public final static int compare_by_played_count = 2;
    public final static int compare_by_rating = 3;

    int compareFlag = 0;

    public ComparatorLib(int flag) {
        compareFlag = flag;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Nulls and non-MovieInfo objects compare as equal to anything, so they get no defined
        // place in a sort.
        if (lhs == null || rhs == null || !(lhs instanceof MovieInfo) || !(rhs instanceof MovieInfo)) {
            return 0;
        }
        return compare((MovieInfo) (lhs), (MovieInfo) (rhs));
    }

    private int compare(MovieInfo lhs, MovieInfo rhs) {
        int result = 0;
        switch (compareFlag) {
            case compare_by_time:
                // Newest first; the dates are "yyyy-MM-dd" text.
                result = rhs.release_date.compareTo(lhs.release_date);
                break;
            case compare_by_played_count:
                // Most played first: a count of 3 against 5 gives 2, so the larger count sorts first.
                result = rhs.playedCount - lhs.playedCount;
                break;
            case compare_by_rating:
                // Highest rating first, by the same subtraction as for play counts.
                result = rhs.rating - lhs.rating;
                break;
        }

        // An unknown flag, such as the default 0, leaves result at 0, so every pair compares
        // equal.
        return result;
    }

}
