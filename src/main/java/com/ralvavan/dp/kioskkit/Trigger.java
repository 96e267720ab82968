package com.ralvavan.dp.kioskkit;

/**
 * An SQLite trigger, given by the statements that create and drop it.
 */
interface Trigger
{
    String getTriggerCreate();

    String getTriggerDrop();
}
