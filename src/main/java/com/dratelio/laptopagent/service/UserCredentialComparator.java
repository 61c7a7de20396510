/*
 * Orders UserCredential objects by lastAccessTime, newest first, so sorting puts the most recently
 * used credential at the front.
 */
package com.dratelio.laptopagent.service;

import java.util.Comparator;

public class UserCredentialComparator implements Comparator<UserCredential> {

    @Override
    public final int compare(UserCredential one, UserCredential two) {
        // Returns -1 when the first is newer, giving descending order; neither argument may be
        // null.
        if (one.getLastAccessTime() > two.getLastAccessTime())
            return -1;
        else if (one.getLastAccessTime() < two.getLastAccessTime())
            return 1;
        else
            return 0;

    }

}
