package unnamed;

// "auto": wanders at random, a few cells around the cell it got the rule on
// (homeColumn/homeRow). Stands still while a dialog, fade or poem runs.
public final class AutoControl extends ActorRule {
    private static final int RANGE = 2;   // cells from home
    private static final int ODDS = 32;   // a step on about 4 of 32 idle ticks

    public AutoControl(GameScreen screen) {
        super(screen);
    }

    public final void onStep(Actor actor) {
        actor.stepping = 0;
        // Only rolls 0 to 3 name a direction; every other roll makes the actor stand this tick.
        int dir = SaveManager.randomInt(ODDS);
        // The range check tests the target cell, so the actor never gets more than RANGE cells
        // from home on either axis.
        if (dir < 4 && screen.fadeCount == 0
                && Math.abs(actor.tileColumn + DX[dir] - actor.homeColumn) <= RANGE
                && Math.abs(actor.tileRow + DY[dir] - actor.homeRow) <= RANGE) {
            actor.baseState = (byte) dir;
            actor.setFacing(actor.baseState);
            actor.setVariant((byte) 1);
            actor.stepping = 1;
        } else {
            actor.setVariant((byte) 0);
        }
    }
}
