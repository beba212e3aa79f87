/*
 * Holds one script condition: the constructor fixes kind, read pulls that kind's parameters from a
 * ScriptReader, and evaluate checks them against game state. read must run before evaluate, since
 * each kind consumes different data and evaluate uses only the fields its kind filled. Kind 2 and
 * unknown kinds read nothing and evaluate to 0.
 */
package unnamed;

/**
 * 条件评估器：构造时指定类型，read() 读取参数，evaluate() 求值。
 * 类型 0 直接返回读取的数值，其余类型返回 0 或 1（计数器类型除外）。
 */
public final class ConditionOperand {
	/** 条件类型：0=固定值, 1=计数器, 3=mission完成, 4=mission完成且已接受, 5=mission未完成且已接受, 6=玩家属性, 7=等级, 8=mission标记 */
	public int kind;

	public int value;

	public String text;

	private short statId;
	private int minAmount;

	/**
	 * Shared by kinds 3, 4, 5 and 8, all of which look up a mission by this id through
	 * MissionManager.
	 */
	public short targetId = 0;
	private int minLevel;

	public ConditionOperand(int type) {
		this.kind = type;
	}

	public final void read(ScriptReader reader) {
		switch (this.kind) {
		case 0:
			// 固定值：int
			this.value = reader.readInt();
			break;
		case 1:
			// 计数器名称
			this.text = reader.readString();
			break;
		case 3:
			// mission ID
			this.targetId = reader.readShort();
			break;
		case 4:
			// mission ID
			this.targetId = reader.readShort();
			break;
		case 5:
			// mission ID
			this.targetId = reader.readShort();
			break;
		case 6:
			// short(属性ID) + int(最小值)
			this.statId = reader.readShort();
			this.minAmount = reader.readNumber();
			break;
		case 7:
			// int(等级)
			this.minLevel = reader.readInt();
			break;
		case 8:
			// mission ID
			this.targetId = reader.readShort();
			break;
		default:
			break;
		}
	}

	/**
	 * Kinds 0 and 1 return a number. Kinds 3 to 8 return 1 when the check holds and 0 otherwise,
	 * so callers can test for non-zero.
	 */
	public final int evaluate() {
		switch (this.kind) {
		case 0:
			// 直接返回读取的数值
			return this.value;
		case 1:
			// 按名称查询计数器
			return Game.getCounter(this.text);
		case 3:
			// 查询 MissionManager，completed=完成标志
			if (MissionManager.getInstance().getMission(this.targetId).completed) {
				return 1;
			}
			return 0;
		case 4: {
			// 已完成且已接受
			GameItem mission = MissionManager.getInstance().getMission(this.targetId);
			if (mission.completed && mission.accepted) {
				return 1;
			}
			return 0;
		}
		case 5: {
			// 已接受且未完成
			GameItem mission = MissionManager.getInstance().getMission(this.targetId);
			if (!mission.completed && mission.accepted) {
				return 1;
			}
			return 0;
		}
		case 6:
			// Game.player.getStat(statId) >= minAmount
			if (Game.player.getStat(this.statId) >= this.minAmount) {
				return 1;
			}
			return 0;
		case 7:
			// Game.player.level >= minLevel
			if (Game.player.level >= this.minLevel) {
				return 1;
			}
			return 0;
		case 8:
			// mission.marked=true
			if (MissionManager.getInstance().getMission(this.targetId).marked) {
				return 1;
			}
			return 0;
		default:
			return 0;
		}
	}
}
