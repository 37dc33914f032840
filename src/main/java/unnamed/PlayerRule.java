package unnamed;

/**
 * Moves the controlled actor from key input, with sidesteps around corners and tile events on
 * arrival.
 */
public final class PlayerRule extends ActorRule {
	
	public PlayerRule(GameScreen screen) {
		super(screen);
	}
	
	public final boolean onStart(Actor actor) {
		actor.stopped = false;
		actor.eventChecked = true;
		screen.resetScene();
		actor.locked = false;
		actor.resumeDirection = -1;
		return super.onStart(actor);
	}

	public final void onStep(Actor actor) {
		// No handle input
		if (actor.stopped) {
			actor.stepping = 1;
			// Adding 2 mod 4 reverses the direction: 0 and 2 swap, 1 and 3 swap.
			actor.baseState = (byte) ((actor.baseState + 2) % 4);
			actor.setFacing(actor.baseState);
			actor.setVariant((byte) 1);
			actor.stopped = false;
			return;
		}

		// Handle key
		byte key = KeyState.firstPressed();
		byte prevFacing = actor.baseState;
		actor.stepping = 1;
		if ((key == 7 || key == 1) && actor.typeIndex == 0) {
			screen.switchView(1, 0);
			actor.stepping = 0;
			KeyState.clearAll();
		} else if (actor.typeIndex == 0 && key == 0
				&& FlagStore.isFlagSet((byte) 6)) {
			screen.queueArgs(
					(new String[] { "trigger", String.valueOf(1) }), false);
			actor.stepping = 0;
			KeyState.clearAll();
		} else if (key == 9 && FlagStore.isFlagSet((byte) 4)
				&& FlagStore.isEnabled((byte) 4, 0)) {
			if (!FlagStore.isUsed((byte) 4, 0)) {
				screen.beginFlow(4, new int[] { 0 });
			} else if (!screen.nfOpen) {
				screen.showMessage(-1, 0, "本场景不能隐身", null, true);
			} else if (screen.nfOpen && !screen.restorePlayer) {
				actor.spawnIndex = 1099;
				screen.restorePlayer = true;
			} else if (screen.restorePlayer) {
				actor.spawnIndex = screen.leaderId;
				screen.restorePlayer = false;
			}
			actor.stepping = 0;
			KeyState.clearAll();
		} else if (key == 2) {
			actor.baseState = 0;
		} else if (key == 5) {
			actor.baseState = 1;
		} else if (key == 3) {
			actor.baseState = 2;
		} else if (key == 4) {
			actor.baseState = 3;
		} else if (!actor.locked) {
			actor.stepping = 0;
		}

		// While locked, pressing the opposite direction cancels the lock and keeps the old facing
		// instead of turning round.
		if (actor.locked && actor.baseState == (prevFacing + 2) % 4) {
			actor.locked = false;
			actor.baseState = prevFacing;
			actor.stepping = 0;
			KeyState.clearAll();
		}

		// A saved direction from a sidestep overrides this step's input, turning the actor back
		// once.
		if (actor.resumeDirection >= 0) {
			actor.baseState = actor.resumeDirection;
			actor.stepping = 1;
			actor.resumeDirection = -1;
		}

		if (actor.stepping == 0) {
			actor.setVariant((byte) 0);
		} else {
			actor.setVariant((byte) 1);
			actor.setFacing(actor.baseState);
			actor.eventChecked = false;
		}

	}

	public final boolean tryMove(Actor actor, int index) {
		byte dir = -1;
		// A negative index means blocked with no actor ahead. If a side is open, the actor steps
		// there and remembers its old direction in resumeDirection.
		if (index < 0 && (dir = findOpenDirection(actor)) >= 0) {
			actor.resumeDirection = actor.baseState;
			actor.baseState = dir;
			actor.hidden = false;
			actor.setFacing(dir);
			return true;
		}
		if (index < 0 && dir >= 0) {
			;
		} else {
			// Reached whenever no sidestep was taken, so walking stops.
			actor.locked = false;
			actor.eventChecked = true;
			actor.setVariant((byte) 0);
		}

		if (index >= 0) {
			Actor target = screen.scene.getActor(index);
			if (target.actions != null) {
				screen.talkTo(index, (actor.baseState + 2) % 4);
			}
		}
		return false;
	}

	public final void onIdle(Actor actor) {

		// Tile events run once per arrival, because onStep clears eventChecked on each step.
		if (!actor.eventChecked) {
			actor.eventChecked = true;
			if (screen.runEvent(actor.tileColumn, actor.tileRow)) {
				actor.locked = false;
				actor.resumeDirection = -1;
				KeyState.clearAll();
				return;
			} else {
				screen.updateSprites();
			}
		}
	}

	/**
	 * For each side, both the adjacent tile and the tile diagonally ahead on that side must be
	 * walkable.
	 */
	private static byte findOpenDirection(Actor actor) {
		short col = actor.tileColumn;
		short row = actor.tileRow;
		int leftDir = -1;
		int rightDir = -1;
		
		switch (actor.baseState) {
		case 0:
			if (SaveManager.isWalkable(actor, col - 1, row)
					&& SaveManager.isWalkable(actor, col - 1, row - 1))
				leftDir = 3;
			if (SaveManager.isWalkable(actor, col + 1, row)
					&& SaveManager.isWalkable(actor, col + 1, row - 1))
				rightDir = 1;
			break;
		case 1:
			if (SaveManager.isWalkable(actor, col, row - 1)
					&& SaveManager.isWalkable(actor, col + 1, row - 1))
				leftDir = 0;
			if (SaveManager.isWalkable(actor, col, row + 1)
					&& SaveManager.isWalkable(actor, col + 1, row + 1))
				rightDir = 2;
			break;
		case 2:
			if (SaveManager.isWalkable(actor, col + 1, row)
					&& SaveManager.isWalkable(actor, col + 1, row + 1))
				leftDir = 1;
			if (SaveManager.isWalkable(actor, col - 1, row)
					&& SaveManager.isWalkable(actor, col - 1, row + 1))
				rightDir = 3;
			break;
		case 3:
			if (SaveManager.isWalkable(actor, col, row + 1)
					&& SaveManager.isWalkable(actor, col - 1, row + 1))
				leftDir = 2;
			if (SaveManager.isWalkable(actor, col, row - 1)
					&& SaveManager.isWalkable(actor, col - 1, row - 1))
				rightDir = 0;
			break;
		}
		
		if (leftDir < 0 && rightDir < 0) {
			return -1;
		} else {
			// When both sides are open, the larger direction wins. For example, facing 0 with both
			// open returns 3.
			return (byte) Math.max(leftDir, rightDir);
		}
	}
}
