package com.ralvavan.dp.kioskwidgets.push;

/**
 * Type of PushReceiver.sTaskInfoFactory.
 */
public interface TaskInfoPushFactory {
}
