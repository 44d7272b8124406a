/*
 * Holds the fixed UI label arrays for menus, shops and purchase dialogs. Its static initializer
 * rebuilds the SMS purchase prompts from the notice, price and free-SMS settings that
 * MainMIDlet.instance supplies, so that instance must exist before this class is first used.
 */
package unnamed;

import common.com.mbounce.game.midlet.MainMIDlet;

public final class GameText {
	// MainMenu
	public static final String[] menuItems = {"初入江湖","追忆前尘","游戏设置","游戏帮助","游戏关于","游戏退出","更多游戏","QQ游戏"};
	
	// Storage
	public static final String[] archiveButtons = {"取消","存档"};
	public static final String[] readButtons = {"取消","读档"};
	public static final String[] confirmButtons ={"取消","确定"};
	public static final String[] buyCancelButtons = {"购买","取消"};
	public static final String[] sellCancelButtons = {"出售","取消"};
	public static final String[] equipButtons = {"更换装备","卸下装备"};
	/**
	 * Six purchase items, matching by position the six prompts that the static block puts in
	 * smsMessages.
	 */
	public static final String[] boostItems = {"购买银两","购买经验","双倍经验","双倍银两","怒气丸","终极神装"};
	public static final String[] itemCategories = {"防具","武器","药品","离开"};
	public static final String[] tradeActions = {"购买","出售","离开"};
	public static final String[] exitButtons = {"退出游戏"};
	public static final String[] skillButtons = {"技能", "普通攻击", "终极技能，目标敌方多人，剩余", "药品", "商店"};
	public static String doubleExpNotice = "双倍经验已开启！";
	public static String doubleMoneyNotice = "双倍银两已开启！";
	public static String[] smsMessages = {
		"发送短信1条，兑换10000银两，资费2元。",
		"发送短信1条，兑换10000经验，资费2元。",
		"发送短信1条，开启打怪双倍经验功能，资费2元。",
		"发送短信1条，开启打怪双倍银两功能，资费2元。",
		"发送短信1条，兑换15颗怒气丸，资费2元。",
		"发送短信1条，领取"
	};
	public static String reviveMessage = "发送短信1条，复活全体，资费2元。";
	public static String rageMessage = "发送短信1条，增加15次当前人物的终极技能使用次数，资费2元。";
	public static String moneyMessage = "发送短信1条，兑换10000银两，资费2元。";
	public static String crystalMessage = "发送短信1条，使用水晶罩，可以开启不遇敌功能，资费2元。";
	public static final String[] siteLinks = {"更多精彩游戏","尽在游戏频道","wap.portal.example"};

	static
	{
		// 以下文字当前未被引用
		String[] yesNoLabels = {"是","否"};
		String[] confirmLabels = {"是","否"};
		String[] switchLabels = {"开启","关闭"};
		String[] settingItems = {"音乐","退出游戏"};
		String[] attributeLabels = {"体魄","内力","修炼","攻击"};
		String[] statusLabels = {"人物","等级","银两"};
		String[] equipmentSlots = {"武器","护腕","衣服","靴子","佩饰"};
		String[] bagTabs = {"药品","装备","其他"};
		String[] systemItems = {"存档","读档","设置"};

		// The notice text is appended to every prompt after the price line.
		String s = "" + MainMIDlet.instance.getNotice();
		int price = MainMIDlet.instance.getPrice();
		// The message count is 2 divided by the price in integer arithmetic: a price of 1 gives 2
		// messages, and a price of 2 gives 1.
		String info = "" + price + "元/条 共发送" + ( 2/price ) + "条 合计2元（不含通信费），客服电话：010-12345678~";
		// The longer ending, which mentions a free first message, is used only when both the
		// free-SMS address and the content are non-null.
		String end = (MainMIDlet.instance.getFreeSmsAddress()==null||MainMIDlet.instance.getFreeSmsContent()==null)
			? "~您已经发送X条短信，还需发送Y条短信。" 
			: "~您已经发送X条短信，还需发送Y条短信。第一条免费短信是用来接收免费游戏信息。";
		
		// Replaces the array from the field initializer; each prompt ends with the price line, the
		// notice and the chosen ending.
		smsMessages = new String[]
		{
			"点击“点播”，您将获取10000银两，银两可在商人处购买装备和药品。~"+info+s+end,
			"点击“点播”，您将获取10000经验，确认购买？~"+info+s+end,
			"点击“点播”，您将获取双倍经验，开启灭敌经验翻倍。~"+info+s+end,
			"点击“点播”，您将获取双倍银两，开启灭敌银两翻倍。~"+info+s+end,
			"点击“点播”，您将获取“怒气丸”15颗，确认购买？~"+info+s+end,
			"点击“点播”，您将获取*终极神装一套，确认购买？~"+info+s+end
		};
		reviveMessage = "点击“点播”，您将获取原地复活，确认购买？~"+info+s+end;
		crystalMessage = "点击“点播”，您将获取水晶罩，按9键开启不遇敌，确认购买？~"+info+s+end;
		moneyMessage = "点击“点播”，您将获取10000银两，银两可在商人处购买装备和药品。~"+info+s+end;
		rageMessage = "点击“点播”，您将获取“怒气攻击”15次，确认购买？~"+info+s+end;
	}
}
