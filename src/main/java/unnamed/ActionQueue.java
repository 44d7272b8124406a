/*
 * Groups the rows of GameData.actionTable into ordered slots and releases them to the engine one
 * slot at a time. initQueue must run first: it builds the slots and enters slot 0 through
 * nextGroup, which also pops that slot's last row into groupAction. processGroup applies rows of
 * the current slot whose subject and condition pair match, and moves waiting-type rows into
 * waitingActions. processWaiting later finds or applies those waiting rows, and removeById drops
 * them. getGroupBytes and loadGroup read out and rebuild the current slot as row ids.
 */
package unnamed;

import java.util.Vector;

/**
 * 动作队列。
 */
public final class ActionQueue {
	// 外部引擎
	private MapScene engine;
	// 等待中的动作单位
	public Vector waitingActions = new Vector();
	// 动作队列，每个队槽包含一组动作单位
	private Vector[] actionQueue;
	/// 当前队槽的索引。
	public int groupIndex = 0;
	// processWaiting 中条件满足的等待动作
	public byte[] matchedAction;
	// 从当前队槽中取出的最后一个动作单位
	public byte[] groupAction;

	/**
	 * 按动作数据表将动作单位分组到各个队槽，并转入第一个队槽。
	 * @return 动作数据表首项的第 1 字节。
	 */
	public final byte initQueue() {
		int i;
		byte firstSubject = GameData.actionTable[0][1];
		// 动作队列槽的数量
		int l = 1;
		for( i = 0 ; i < GameData.actionTable.length ; i++ )
			if( GameData.actionTable[i][2] == 1 )
				l++;
		actionQueue = new Vector[l];
		// 末项为结束标记时，最后一个队槽没有单位，也须创建
		for( i = 0 ; i < l ; i++ )
			actionQueue[i] = new Vector();
		// 当前队槽的编号
		int slot = 0 ;
		// 逐一取出动作单位
		for( int n = 0 ; n < GameData.actionTable.length ; n++ )
			if( GameData.actionTable[n][2] != 1 ) {
				// 当前序数的动作队槽未被创建时，需先创建该队槽
				if( actionQueue[slot] == null )
					actionQueue[slot] = new Vector();
				// 将本动作单位投入队槽
				actionQueue[slot].addElement( GameData.actionTable[n] );
			} else {
				// 标记为 1 的动作单位结束当前队槽，之后的单位进入下一队槽
				if( actionQueue[ slot ] == null )
					actionQueue[slot] = new Vector();
				// The flagged row closes its slot and stays in it, so rows 0–1 go to slot 0, rows
				// 2–3 to slot 1 and row 4 to slot 2.
				actionQueue[slot].addElement( GameData.actionTable[n] );
				slot++;
			}
		// 转入第一个队槽
		groupIndex = -1;
		nextGroup();
		// Reading actionTable[0] above requires a non-empty table.
		return firstSubject;
	}

	public final byte[] getGroupBytes() {
		// Collects byte 0 of each row left in the slot, in slot order; loadGroup reads such bytes
		// back as row indexes into actionTable.
		byte[] ids = new byte[ actionQueue[groupIndex].size() ];
		for( int i = 0 ; i < ids.length ; i++ )
			ids[i] = ((byte[]) actionQueue[groupIndex].elementAt( i ))[0];
		return ids;
	}

	/**
	 * 用指定编号的动作单位重建当前队槽。
	 * @param ids 动作数据表中的编号集。
	 */
	public final void loadGroup(byte[] ids) {
		actionQueue[ groupIndex ] = new Vector();
		for( int i = 0 ; i < ids.length ; i++ )
			actionQueue[ groupIndex ].addElement( GameData.actionTable[ ids[i] ] );
	}

	/**
	 * 转入下一个队槽，并取出其中最后一个动作单位。
	 */
	public final void nextGroup() {
		groupIndex++;
		// 如果当前队槽存在且不为空，则取出队槽中最后的动作单位
		if( groupIndex < actionQueue.length
		&& actionQueue[ groupIndex ].size() != 0 ) {
			groupAction =( (byte[]) actionQueue[ groupIndex ].lastElement() );
			actionQueue[ groupIndex ].removeElement( groupAction );
		}
	}

	/**
	 * 处理当前队槽中与指定主体及条件匹配的动作单位。
	 * @param i 动作主体标记号。
	 * @param j 条件对的第一个值。
	 * @param k 条件对的第二个值。
	 * @return 当前队槽。
	 */
	public final Vector processGroup(int i, int j, int k) {
		for( int l = 0 ; l < actionQueue[ groupIndex ].size() ; l++ ) {
			byte[] action =(byte[]) actionQueue[ groupIndex ].elementAt( l );
			// 如果队槽单位的动作是等待动作
			if( action[3] ==1
			// 且动作主体正是当前主体
			&& i == action[1] ) {
				// 条件已满足时立即执行
				if( matchesTarget( action, i, j, k ) ) {
					engine.applyPacket(action);
				}
				// 等待动作移入等待列表并出列
				waitingActions.addElement( action );
				actionQueue[ groupIndex ].removeElement( action );
				// 出列后下一个单位移到本位置
				l--;
			} else if( matchesTarget( action, i, j, k ) ) {
				// 条件已满足，执行该动作
				engine.applyPacket( action );
				// 执行后出列
				actionQueue[ groupIndex ].removeElement( action );
				// Decrementing l keeps the loop on the row that shifted into this position.
				l--;
			}
		}
		return actionQueue[ groupIndex ];
	}

	public ActionQueue(MapScene game) {
		engine = game;
	}

	public final boolean matchesTarget(byte[] action, int i, int j, int k) {
		// 如果动作主体一致
		if( action[1] == i
		// 且触发条件已满足
		&& matchesPair( action, j, k ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Byte 5 holds the condition length and the pairs follow from byte 6. A length of 4 checks
	 * bytes 6–7 and 8–9, and any one pair equal to (i, j) succeeds. An odd last byte is ignored.
	 */
	private static boolean matchesPair(byte[] action, int i, int j) {
		byte conditionLength;
		// 如果动作的条件数据长度为零，即无条件，直接返回 true
		if( ( conditionLength = action[5] ) == 0 )
			return true;
		int k = 1;
		for( int l = 0 ; l < conditionLength / 2 ; l++ ) {
			if( action[ k + 5 ] == i
			&& action[ k + 6 ] == j )
				return true;
			k += 2;
		}
		return false;
	}

	/**
	 * 针对等待列表中的动作进行处理。
	 * @param i 动作主体。
	 * @param j 条件对的第一个值。
	 * @param k 条件对的第二个值。
	 * @param mode 处理模式：0 查找条件满足的动作，1 执行无条件的动作。
	 */
	public final byte processWaiting(int i, int j, int k, byte mode) {
		if( waitingActions.size() == 0 )
			return -1;
		// Neither mode removes rows from waitingActions.
		switch( mode ) {
		case 0:
			for( int l = 0 ; l < waitingActions.size() ; l++ ) {
				byte[] action =( (byte[]) waitingActions.elementAt( l ) );
				// 如果主体为本主体
				if( action[1] == i
				// 且带有触发条件
				&& action[5] != 0
				// 且条件已满足
				&& matchesPair( action, j, k ) ) {
					matchedAction = action;
					// Mode 0 stops at the first conditional row whose pair matches, leaves it in
					// matchedAction and returns 2; every other path returns -1.
					return 2;
				}
			}
			break;
		case 1:
			// Mode 1 applies every unconditional waiting row for the subject.
			for( int n = 0 ; n < waitingActions.size() ; n++ ) {
				byte[] action =( (byte[]) waitingActions.elementAt( n ) );
				// 如果主体为本主体且动作无触发条件
				if( action[1] == i
				&&  action[5] == 0 ) {
					engine.applyPacket( action );
				}
			}
			break;
		default:
			break;
		}
		return -1;
	}

	public final void removeById(int i) {
		for( int l = 0 ; l < waitingActions.size() ; l++ ) {
			byte[] action =( (byte[]) waitingActions.elementAt( l ) );
			// 从等待列表中移除指定编号的动作
			if( action[0] == i )
				waitingActions.removeElement( action );
		}
	}

}
