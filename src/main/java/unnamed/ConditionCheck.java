package unnamed;

/**
 * A script condition (opcodes 12 and 13): two operands compared. Each operand is a byte kind
 * followed by that kind's ConditionOperand fields; between them a byte operator: 0 equal, 1 not equal,
 * 2 greater, 3 less, 4 at least, 5 at most.
 */
public final class ConditionCheck {
	private ConditionOperand left;
	private ConditionOperand right;
	private int operator;

	public void read(ScriptReader reader) {
		left = new ConditionOperand(reader.readByte());
		left.read(reader);
		operator = reader.readByte();
		right = new ConditionOperand(reader.readByte());
		right.read(reader);
	}

	/** 1 when the comparison holds, else 0. */
	public int evaluate() {
		int a = left.evaluate();
		int b = right.evaluate();
		boolean holds;
		switch (operator) {
		case 0: holds = a == b; break;
		case 1: holds = a != b; break;
		case 2: holds = a > b; break;
		case 3: holds = a < b; break;
		case 4: holds = a >= b; break;
		default: holds = a <= b; break;
		}
		return holds ? 1 : 0;
	}
}
