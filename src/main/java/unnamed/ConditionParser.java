package unnamed;

/**
 * Evaluates condition strings with operator precedence over int values, where any value above zero
 * counts as true.
 */
public final class ConditionParser {
	
	public GameScreen screen;
	private IntStack opStack = new IntStack(20);
	private IntStack valStack = new IntStack(20);
	private final String operators = new String("><=&|!()#");
	/**
	 * Rows are the operator on top of the stack and columns the incoming character, both in the
	 * order of operators. '<' pushes, '=' drops a matched "()" or "##" pair, '>' reduces, and 'E'
	 * rejects a malformed expression.
	 */
	private final byte[][] precedence = {
			{ '>', '>', '>', '>', '>', '<', '<', '>', '>' },
			{ '>', '>', '>', '>', '>', '<', '<', '>', '>' },
			{ '<', '<', '>', '>', '>', '<', '<', '>', '>' },
			{ '<', '<', '<', '>', '>', '<', '<', '>', '>' },
			{ '<', '<', '<', '>', '>', '<', '<', '>', '>' },
			{ '>', '>', '>', '>', '>', '>', '<', '>', '>' },
			{ '<', '<', '<', '<', '<', '<', '<', '=', 'E' },
			{ '>', '>', '>', '>', '>', '>', 'E', '>', '>' },
			{ '<', '<', '<', '<', '<', '<', '<', 'E', '=' } };
	private String text;
	private int pos; 
	private int end;

	public ConditionParser() {
	}

	public ConditionParser(GameScreen screen) {
		this.screen = screen;
	}

	public final boolean parse(String expression) {
		text = expression;
		pos = 0;
		end = expression.length() - 1;
		valStack.clear();
		opStack.clear();
		opStack.push('#');
		while (true) {
			if (pos <= end || opStack.peek() != '#') {
				char ch;
				if (pos <= end) {
					ch = text.charAt(pos);
				} else {
					// Past the end, a '#' is fed in so that pending operators reduce until it
					// meets the bottom sentinel.
					ch = 35;
				}
				int opIndex;
				if ((opIndex = operators.indexOf(ch)) < 0) {
					valStack.push(readToken());
					continue;
				}
				int rel = precedence[operators.indexOf(opStack.peek())][opIndex];
				switch (rel) {
				case 60: // '<'
					opStack.push(ch);
					pos++;
					break;
				case 61: // '='
					opStack.pop();
					pos++;
					break;
				case 62: // '>'
					int op = opStack.pop();
					int right = 0;
					// '!' is unary and pops only one operand.
					if (op != 33) {
						right = valStack.pop();
					}
					int left = valStack.pop();
					switch (op) {
					case 38: // '&'
						// Negative values count as false, so "money&choice" with money -1 gives 0.
						left = (left > 0 && right > 0) ? 1 : 0;
						break;
					case 124: // '|'
						left = (left > 0 || right > 0) ? 1 : 0;
						break;
					case 33: // '!'
						left = left > 0 ? 0 : 1;
						break;
					case 62: // '>'
						left = left > right ? 1 : 0;
						break;
					case 60: // '<'
						left = left < right ? 1 : 0;
						break;
					case 61: // '='
						left = left == right ? 1 : 0;
						break;
					}
					valStack.push(left);
					break;
				case 69: // 'E'
					return false;
				}
			} else {
				break;
			}
		}
		if (valStack.pop() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private int readToken() {
		int start = pos;
		// Tokens are made only of letters, digits, '[', ']' and ','. A space or any other
		// character ends a token, and one that starts with it reaches the unknown branch and
		// throws.
		char ch = text.charAt(pos);
		// read condition item
		while (pos <= end
				&& ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' 
						&& ch <= '9') || ch == '[' || ch == ']' || ch == ',')) {
			if (++pos > end) {
				break;
			}
			ch = text.charAt(pos);
		}
		return resolveValue(text, start, pos);
	}

	private int resolveValue(String token, int from, int to) {
		if (token.charAt(from) <= '9' && token.charAt(from) >= '0') { // number
			return SaveManager.parseIntRange(token, from, to);
		} else if (token.indexOf("event[", from) == from) { // event[flags]
			from += 6;
			if (ResourceCache
					.getFlag(SaveManager.parseIntRange(token, from, token
							.indexOf(']', from)))) {
				return 1;
			} else {
				return 0;
			}
		} else if (token.indexOf("item[", from) == from) { // item[index,counts]
			from += 5;
			int close = token.indexOf(']', from);
			int comma = token.indexOf(",", from);
			if (ResourceCache
					.hasItem(SaveManager.parseIntRange(token, from, comma), 
							SaveManager.parseIntRange(token, comma + 1, close))) {
				return 1;
			} else {
				return 0;
			}
		} else if (token.indexOf("choice", from) == from) { // choice
			return screen.selectedChoice;
		} else if (token.indexOf("result", from) == from) { // result
			return screen.battleResult;
		} else if (token.indexOf("money", from) == from) { // money
			return screen.money;
		} else if (token.indexOf("random", from) == from) { // random
			return screen.randomResult;
		} else if (token.indexOf("x[", from) == from) { // x[index]
			from += 2;
			int index = SaveManager.parseIntRange(token, from, token.indexOf(']',
					from));
			return screen.scene.getActor(index).tileColumn;
		} else if (token.indexOf("y[", from) == from) { // y[index]
			from += 2;
			int index = SaveManager.parseIntRange(token, from, token.indexOf(']',
					from));
			return screen.scene.getActor(index).tileRow;
		} else if (token.indexOf("verify", from) == from) { // verify
			return screen.memberPoints;
		} else if (token.indexOf("last", from) == from) { // last
			return screen.lastSave;
		} else if (token.indexOf("part", from) == from) { // part
			return Integer.parseInt(GameConfig.partText);
		} else if (token.indexOf("ml", from) == from) { // max levels
			int max = 0;
			for (int j = 0; j < screen.players.size(); j++) {
				Hero hero = (Hero) screen.players.elementAt(j);
				if (hero.getStat(0, 0) > max) {
					max = hero.getStat(0, 0);
				}
			}
			return max;
		} else if (token.indexOf("minl", from) == from) { // min levels
			// Zero means unset, so the first hero always sets min. Both ml and minl return 0 when
			// there are no players.
			int min = 0;
			for (int j = 0; j < screen.players.size(); j++) {
				Hero hero = (Hero) screen.players.elementAt(j);
				if (hero.getStat(0, 0) <= min || (min == 0)) {
					min = hero.getStat(0, 0);
				}
			}
			return min;
		} else if (token.indexOf("pay", from) == from) {  // paid
			if (screen.paid) {
				return 1;
			} else {
				return 0;
			}
		} else if (token.indexOf("al", from) == from) {
			// Division binds first. For example, a first value of 5 and a row length of 80 give 5
			// + 10 - 2 = 13.
			int threshold = GameConfig.intTables[0][0] + GameConfig.intTables[0].length
					/ 8 - 2;
			for (int j = 0; j < screen.players.size(); j++) {
				Hero hero = (Hero) screen.players.elementAt(j);
				if (hero.getStat(0, 0) >= threshold) {
					return 1;
				}
			}
			return 0;
		} else if (token.indexOf("cost[", from) == from) { 
			from += 5;
			int index;
			// The index is cast to byte, so values above 127 wrap to negatives.
			if (FlagStore
					.isUsed((byte) (index = SaveManager.parseIntRange(token,
							from, token.indexOf(']', from))), 0)) {
				return 1;
			} else {
				return 0;
			}
		} else if (token.indexOf("ftrigger[", from) == from)  { // enabled[flags]
			from += 9;
			int index;
			if (FlagStore
					.isEnabled((byte) (index = SaveManager.parseIntRange(token,
							from, token.indexOf(']', from))), 0)) {
				return 1;
			} else {
				return 0;
			}
		} else { // unknown
			throw new RuntimeException();
		}
	}

}
