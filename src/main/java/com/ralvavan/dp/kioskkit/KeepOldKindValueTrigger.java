package com.ralvavan.dp.kioskkit;

/**
 * Keeps the stored kind of an issue when an update writes no kind (the server never sends one).
 */
class KeepOldKindValueTrigger implements Trigger
{
    @Override
    public String getTriggerCreate()
    {
        return "CREATE TRIGGER KeepOldKindValue AFTER UPDATE ON Issue FOR EACH ROW"
                + " WHEN NEW.kind IS NULL AND OLD.kind IS NOT NULL"
                + " BEGIN UPDATE Issue SET kind = OLD.kind WHERE id = NEW.id; END";
    }

    @Override
    public String getTriggerDrop()
    {
        return "DROP TRIGGER IF EXISTS KeepOldKindValue";
    }
}
