/*
 * Plain int constants, not a Java enum, giving each operation a distinct code from one to four.
 */
package com.zj.alarm.wifi;

public class WTOperateEnum {
	
	public static final int CLOSE = 1;  //关闭
	public static final int SEARCH = 2;  //搜索
	public static final int CREATE = 3; //创建
	public static final int NOTHING = 4;  //什么也不做
	
}
