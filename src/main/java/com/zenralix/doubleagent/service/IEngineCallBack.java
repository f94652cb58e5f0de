package com.zenralix.doubleagent.service;

/**
 * What the engine asks of the host app that embeds it.
 */
public interface IEngineCallBack {

    boolean getBillingStatus();

    String getNotificationAccessGuideAction();
}
