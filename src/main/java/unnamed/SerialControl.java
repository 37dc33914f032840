package unnamed;

// "serial": walks the actor's path (Actor.model, set by csprite or sserial).
// Each path element is {dir, steps}: face dir (0 up, 1 right, 2 down, 3 left)
// and walk that many cells; 0 steps only turns. The path repeats.
// The steps still to walk are kept in actor.stepsLeft; actor.moved is false until
// the first element of a newly set path is read.
public final class SerialControl extends ActorRule {

    public SerialControl(GameScreen screen) {
        super(screen);
    }

    public final void onStep(Actor actor) {
        actor.stepping = 0;
        RingBuffer path = actor.model;
        if (path == null || path.size == 0) {
            actor.setVariant((byte) 0);
            return;
        }
        // A new element is read when the path has just been set or the current element's steps are
        // used up.
        if (!actor.moved || actor.stepsLeft <= 0) {
            String[] step = (String[]) path.next();
            actor.baseState = (byte) Integer.parseInt(step[0]);
            actor.stepsLeft = (short) Integer.parseInt(step[1]);
            actor.setFacing(actor.baseState);
            actor.moved = true;
        }
        // A 0-step element leaves stepsLeft at 0, so the next tick reads the next element: that is
        // the turn-only case.
        if (actor.stepsLeft > 0) {
            actor.stepsLeft--;
            actor.setVariant((byte) 1);
            actor.stepping = 1;
        } else {
            actor.setVariant((byte) 0);
        }
    }

    // Blocked: keep the step and try it again on the next tick.
    public final boolean tryMove(Actor actor, int blockerId) {
        // onStep already counted this step; adding it back and returning false stops the actor
        // without losing it.
        actor.stepsLeft++;
        return false;
    }
}
