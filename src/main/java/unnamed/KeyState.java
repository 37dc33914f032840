/*
 * Maps device key codes to twelve pressed flags: setKeyState tests direct codes from Constants and
 * key groups in Constants.groupKeys, setting the flag of the first match. Slots 2–5 are directions
 * and 6 and 7 the soft-key and fire actions, with slots 0 and 1 also tracking the exact soft keys.
 */
package unnamed;

public final class KeyState {
	private static boolean[] pressed = new boolean[12];

	public static void setKeyState(boolean state, int key) {
		int index = -1;
		if (isInGroup(2, key) || key == Constants.keyUp)
			index = 2;
		else if (key == Constants.keyDown || isInGroup(8, key))
			index = 3;
		else if (key == Constants.keyLeft || isInGroup(4, key))
			index = 4;
		else if (key == Constants.keyRight || isInGroup(6, key))
			index = 5;
		else if (key == Constants.keySoftLeft || isInGroup(Constants.groupLeft, key)
				|| isInGroup(5, key)
				|| key == Constants.keyFire) {
			if (key == Constants.keySoftLeft) {
				pressed[0] = state;
			}
			index = 6;
		} else if (key == Constants.keySoftRight
				|| isInGroup(Constants.groupRight, key)) {
			if (key == Constants.keySoftRight) {
				pressed[1] = state;
			}
			index = 7;
		} else if (isInGroup(7, key))
			index = 8;
		else if (isInGroup(9, key))
			index = 9;
		else if (isInGroup(0, key))
			index = 10;
		// Unmatched keys leave every flag unchanged.
		if (index >= 0)
			pressed[index] = state;
	}

	public static boolean isPressed(int index) {
		return pressed[index];
	}

	/**
	 * Returns the lowest set index, or -1 when none is pressed.
	 */
	public static byte firstPressed() {
		byte index = 0;
		while (index < pressed.length) {
			if (pressed[index])
				return index;
			else
				index++;
		}
		return -1;
	}

	public static void clearAll() {
		for (int i = 0; i < 12; i++) {
			pressed[i] = false;
		}
	}

	private static boolean isInGroup(int group, int key) {
		for (int i = 0; i < Constants.keysPerGroup; i++) {
			// Group g occupies keysPerGroup entries starting at g*keysPerGroup; with 3 per group,
			// group 4 is entries 12–14.
			if (key == Constants.groupKeys[group * Constants.keysPerGroup + i]) {
				return true;
			}
		}
		return false;
	}

}
