/*
 * Mutable boolean holder that starts false and changes only through setSame.
 */
package com.pridelix.phonehelper.model;

public class ConnectSame {
    private boolean isSame = false;

    public void setSame(boolean same) {
        isSame = same;
    }

    public boolean isSame() {
        return isSame;
    }
}
