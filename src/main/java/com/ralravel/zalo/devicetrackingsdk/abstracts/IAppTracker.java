package com.ralravel.zalo.devicetrackingsdk.abstracts;

import java.util.List;

public abstract interface IAppTracker
{
  public abstract List<String> prepareAppInfoData();
}
