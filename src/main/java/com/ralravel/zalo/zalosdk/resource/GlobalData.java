package com.ralravel.zalo.zalosdk.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GlobalData {
	/** Set while the user has expanded the channel list in this payment session. */
	public static boolean isChooseAnotherChanelClicked = false;
	/** The banks of the downloaded configuration, one attribute map per bank. */
	public static List<Map<String, String>> banks = new ArrayList<Map<String, String>>();
}
