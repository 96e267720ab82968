package com.ralvavan.dp.kioskkit;

/**
 * Keeps the stored read state of an issue, and its stored read date when it has one, as
 * saveIssue(issue, true) does.
 */
class KeepOldReadValuesTrigger implements Trigger
{
    @Override
    public String getTriggerCreate()
    {
        return "CREATE TRIGGER KeepOldReadValues AFTER UPDATE ON Issue FOR EACH ROW"
                + " BEGIN UPDATE Issue SET read = OLD.read, readDate = COALESCE(OLD.readDate, NEW.readDate)"
                + " WHERE id = NEW.id; END";
    }

    @Override
    public String getTriggerDrop()
    {
        return "DROP TRIGGER IF EXISTS KeepOldReadValues";
    }
}
