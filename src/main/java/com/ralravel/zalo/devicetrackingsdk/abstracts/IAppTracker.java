package com.ralravel.zalo.devicetrackingsdk.abstracts;

import java.util.List;

public interface IAppTracker
{
  /**
   * One package name per installed app, as AppTracker builds it.
   */
  List<String> prepareAppInfoData();
}
