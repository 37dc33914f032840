package unnamed;

// Base actor rule ("still"): keeps the actor's cell occupied, glides it between
// cells at speed px per tick and runs its action script when talked to.
// Subclasses only choose the next step in onStep.
public class ActorRule {
    // value written into the attribute layer on an occupied cell (>= 7 blocks)
    public static final byte OCCUPIED = 127;
    // cell offsets by direction: 0 up, 1 right, 2 down, 3 left
    protected static final int[] DX = {0, 1, 0, -1};
    protected static final int[] DY = {-1, 0, 1, 0};

    protected GameScreen screen;

    public ActorRule(GameScreen screen) {
        this.screen = screen;
    }

    // Spawn or teleport: take the cell under the actor's pixel position.
    public void place(Actor actor) {
        // Cells are 16 px square; the cell is the one holding the pixel position, e.g. pixelX 40
        // gives column 2.
        actor.tileColumn = (short) (actor.pixelX / 16);
        actor.tileRow = (short) (actor.pixelY / 16);
        occupy(actor);
        onStart(actor);
    }

    /**
     * The default rule always reports success and leaves the actor standing with variant 0.
     */
    public boolean onStart(Actor actor) {
        actor.stepping = 0;
        actor.setVariant((byte) 0);
        return true;
    }

    // Sets baseState and stepping (1 = take one step); still actors stay.
    public void onStep(Actor actor) {
        actor.stepping = 0;
    }

    // Step blocked by terrain (blockerId < 0) or by actor blockerId.
    // Return true after turning to another open direction.
    public boolean tryMove(Actor actor, int blockerId) {
        // Default rule: never turns, so applyRule stops the actor for this tick.
        return false;
    }

    // Called once per tick while the actor rests on a cell.
    public void onIdle(Actor actor) {
    }

    /**
     * A talk request wins over movement: that tick the actor only turns and queues its actions,
     * with no glide.
     */
    public void applyRule(Actor actor) {
        if (actor.stateChanged) {
            // talk request from GameScreen.talkTo: face the speaker, run the actions
            actor.stateChanged = false;
            actor.setFacing(actor.savedState);
            screen.queueArgs(actor.actions, false);
            return;
        }
        // A new step is chosen only when the actor sits exactly on its cell; between cells it only
        // glides.
        if (actor.pixelX == actor.tileColumn * 16 && actor.pixelY == actor.tileRow * 16) {
            onIdle(actor);
            onStep(actor);
            if (actor.stepping != 0) {
                int x = actor.tileColumn + DX[actor.baseState];
                int y = actor.tileRow + DY[actor.baseState];
                if (!SaveManager.isWalkable(actor, x, y)) {
                    // tryMove may change baseState, so the target cell is worked out again from
                    // the new direction.
                    if (tryMove(actor, screen.scene.actorIdAt(x, y))) {
                        x = actor.tileColumn + DX[actor.baseState];
                        y = actor.tileRow + DY[actor.baseState];
                    }
                    // The turned direction may be blocked too; the actor then stands still and
                    // retries on a later tick.
                    if (!SaveManager.isWalkable(actor, x, y)) {
                        actor.stepping = 0;
                        actor.setVariant((byte) 0);
                        return;
                    }
                }
                // leave the old cell, hold the new one while gliding into it
                actor.flush();
                actor.tileColumn = (short) x;
                actor.tileRow = (short) y;
                occupy(actor);
            }
        }
        // A speed of 0 or below is treated as 1 so the glide always reaches the cell.
        int speed = actor.speed > 0 ? actor.speed : 1;
        actor.pixelX = approach(actor.pixelX, actor.tileColumn * 16, speed);
        actor.pixelY = approach(actor.pixelY, actor.tileRow * 16, speed);
    }

    /**
     * Saves the cell's attribute in tileValue before marking the cell, so the value can be put
     * back when the actor leaves.
     */
    private static void occupy(Actor actor) {
        int i = actor.tileRow * actor.mapX + actor.tileColumn;
        actor.tileValue = actor.tileData[i];
        actor.tileData[i] = OCCUPIED;
    }

    /**
     * Moves toward goal by at most step without passing it, e.g. approach(10, 16, 4) gives 14,
     * then 16.
     */
    static int approach(int value, int goal, int step) {
        return value < goal ? Math.min(value + step, goal) : Math.max(value - step, goal);
    }
}
