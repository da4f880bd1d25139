/*
 * Holds player input flags that threads share through volatile fields. setIsMove latches a press
 * into a temporary flag. getIsMoveSmallStepsSupported returns that latch and then resets it to the
 * current status, so a press released before the next poll still yields one move.
 */
package velravan.alexey.share;

public class UserControl {

    private volatile boolean isFire;
    public volatile boolean isMoveCurrentStatus;
    private volatile boolean isMoveTmpStatus;
    private volatile int orientation;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setIsMove(boolean move) {
        this.isMoveCurrentStatus = move;
        if ( move ) {
            this.isMoveTmpStatus = true;
        }
    }

    public boolean getIsMove() {
        return isMoveCurrentStatus;
    }

    public boolean getIsMoveSmallStepsSupported() {
        boolean tmp = isMoveTmpStatus;
        this.isMoveTmpStatus = this.isMoveCurrentStatus;
        return tmp;
    }

    public void setIsFire(boolean fire) {
        this.isFire = fire;
    }

    public boolean isFire() {
        return isFire;
    }
}
